// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type;

import java.io.File;

/** Older names of common types. */
public final class Types {
	private Types() {
	}

	public static final JavaType<String> string = JavaTypes.string;
	public static final JavaType<File> javaFile = JavaType.forClass(File.class);
}
