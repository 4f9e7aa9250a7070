// Stands in for xUtils 2 (com.lidroid.xutils) in this app: @ContentView, @ViewInject, @OnClick and @OnItemClick by reflection.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {
	private interface Finder {
		View find(int id);
	}

	public static void inject(Activity activity) {
		ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
		if (contentView != null)
			activity.setContentView(contentView.value());
		inject(activity, activity::findViewById);
	}

	public static void inject(Object handler, View view) {
		inject(handler, view::findViewById);
	}

	private static void inject(final Object handler, Finder finder) {
		Class<?> type = handler.getClass();
		try {
			for (Field f : type.getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				View v = vi == null ? null : finder.find(vi.value());
				if (v != null) {
					f.setAccessible(true);
					f.set(handler, v);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		for (final Method m : type.getDeclaredMethods()) {
			OnClick click = m.getAnnotation(OnClick.class);
			OnItemClick itemClick = m.getAnnotation(OnItemClick.class);
			if (click != null || itemClick != null)
				m.setAccessible(true);
			if (click != null)
				for (int id : click.value()) {
					View v = finder.find(id);
					if (v != null)
						v.setOnClickListener(view -> call(m, handler, view));
				}
			if (itemClick != null)
				for (int id : itemClick.value()) {
					View v = finder.find(id);
					if (v instanceof AdapterView)
						((AdapterView<?>) v).setOnItemClickListener(
								(parent, view, position, rowId) -> call(m, handler, parent, view, position, rowId));
				}
		}
	}

	private static void call(Method m, Object handler, Object... args) {
		try {
			m.invoke(handler, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
