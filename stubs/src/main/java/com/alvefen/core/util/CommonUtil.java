// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.util;

/** Small helpers. */
public final class CommonUtil {
	private CommonUtil() {
	}

	public static <T> T asNonNull(T value) {
		return asNonNull("value", value);
	}

	public static <T> T asNonNull(String name, T value) {
		if (value == null)
			throw new NullPointerException(name + " is null");
		return value;
	}

	public static <T> T asNonNull(String name, Object context, T value) {
		if (value == null)
			throw new NullPointerException(name + " is null for " + context);
		return value;
	}
}
