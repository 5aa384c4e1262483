/*
 * Four named action kinds; the values carry no data beyond their names.
 */
package com.mo8.appremove;

public enum ActionType {
		Uninstall,
		
		SysUninstall,
		
		Remove,
		
		Recycle
}
