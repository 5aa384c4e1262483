// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Binds annotated fields and event methods of a class and its own superclasses to views. */
public class ViewUtils {

	/** Sets the @ContentView layout, then binds against the activity's views. */
	public static void inject(Activity activity) {
		ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
		if (contentView != null) {
			activity.setContentView(contentView.value());
		}
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Binds the holder's fields and methods to views found under root; ids not found are skipped. */
	public static void inject(Object holder, View root) {
		for (Class<?> c = holder.getClass(); c != null && c != Object.class && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				View view = viewInject == null ? null : root.findViewById(viewInject.value());
				if (view != null) {
					try {
						field.setAccessible(true);
						field.set(holder, view);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
			// Only OnClick, OnCompoundButtonCheckedChange and OnFocusChange are bound in this
			// stub; xUtils 2 also handles other listener annotations and resource and preference
			// injection.
			for (Method method : c.getDeclaredMethods()) {
				EventHandler handler = new EventHandler(holder, method);
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick != null) {
					for (int id : onClick.value()) {
						View view = root.findViewById(id);
						if (view != null) {
							view.setOnClickListener(handler);
						}
					}
				}
				OnCompoundButtonCheckedChange onChecked = method.getAnnotation(OnCompoundButtonCheckedChange.class);
				if (onChecked != null) {
					for (int id : onChecked.value()) {
						View view = root.findViewById(id);
						if (view != null) {
							((CompoundButton) view).setOnCheckedChangeListener(handler);
						}
					}
				}
				OnFocusChange onFocus = method.getAnnotation(OnFocusChange.class);
				if (onFocus != null) {
					for (int id : onFocus.value()) {
						View view = root.findViewById(id);
						if (view != null) {
							view.setOnFocusChangeListener(handler);
						}
					}
				}
			}
		}
	}

	/** Calls the annotated method, which may be private, with the listener's arguments. */
	private static class EventHandler implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
			View.OnFocusChangeListener {
		private final Object holder;
		private final Method method;

		EventHandler(Object holder, Method method) {
			this.holder = holder;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			invoke(v);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			invoke(buttonView, isChecked);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			invoke(v, hasFocus);
		}

		private void invoke(Object... args) {
			try {
				method.setAccessible(true);
				method.invoke(holder, args);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
