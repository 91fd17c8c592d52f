// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type;

/** The types of Java's own value classes. */
public final class JavaTypes {
	private JavaTypes() {
	}

	public static final JavaType<String> string = JavaType.forClass(String.class);
	public static final JavaType<Byte> int8 = JavaType.forClass(Byte.class);
	public static final JavaType<Integer> int32 = JavaType.forClass(Integer.class);
	public static final JavaType<Long> int64 = JavaType.forClass(Long.class);
}
