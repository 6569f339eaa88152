package com.weldarix.osa.prm.utils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Text for log lines: stack traces, and objects rendered field by field through a ToStringStyle.
 */
public final class ExceptionUtils {

	public static String getStackTraceString(StackTraceElement[] elements) {
		return getStackTraceString(elements, TraceFormat.DEFAULT);
	}

	/**
	 * One line per frame, innermost first, such as "at a.B.run(B.java:12)".
	 */
	public static String getStackTraceString(StackTraceElement[] elements, TraceFormat format) {
		StringBuffer buffer = new StringBuffer();
		for (StackTraceElement element : elements) {
			// Each frame is written with StackTraceElement.toString. A null array throws
			// NullPointerException.
			buffer.append("at ").append(element).append('\n');
		}
		return buffer.toString();
	}

	public static String describe(Object object) {
		return reflectionToString(object);
	}

	public static String reflectionToString(Object object) {
		return reflectionToString(object, ToStringStyle.DEFAULT_STYLE);
	}

	/**
	 * Writes every instance field of the object's class and its superclasses, the class's own
	 * fields first. Static, transient and compiler-made fields are left out.
	 */
	public static String reflectionToString(Object object, ToStringStyle style) {
		StringBuffer buffer = new StringBuffer(512);
		style.appendStart(buffer, object);
		// Stops before Object, so its fields are never written. A null object throws here on
		// getClass.
		for (Class clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			Field[] fields = clazz.getDeclaredFields();
			// Lets private fields be read; where the platform refuses, SecurityException
			// propagates to the caller.
			AccessibleObject.setAccessible(fields, true);
			for (Field field : fields) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
						|| field.getName().indexOf('$') != -1) {
					continue;
				}
				try {
					style.append(buffer, field.getName(), field.get(object));
				} catch (IllegalAccessException e) {
					// An unreadable field shows the exception message in place of its value.
					style.append(buffer, field.getName(), e.getMessage());
				}
			}
		}
		style.appendEnd(buffer, object);
		return buffer.toString();
	}
}
