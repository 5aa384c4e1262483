/*
 * Clears named static fields by reflection, so a caller lists exactly the singletons and flags a
 * class must start without.
 */
package com.mo8.appremove;

import java.lang.reflect.Field;

/** Tests share one JVM: this puts the app's static singletons back as a new process has them. */
public class FreshProcess {

	/** Sets each named static field of type to null (false for a boolean). */
	public static void reset(Class<?> type, String... names) throws Exception {
		for (String name : names) {
			// getDeclaredField finds only fields declared on type itself; a wrong name throws
			// NoSuchFieldException.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A boolean field cannot take null, so it gets false; any other primitive field type
			// would make set throw.
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
	}
}
