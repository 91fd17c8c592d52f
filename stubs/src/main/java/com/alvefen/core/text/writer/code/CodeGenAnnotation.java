// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.writer.code;

import com.alvefen.core.type.Type;

/** Annotations that generated code uses. */
public enum CodeGenAnnotation {
	nonNull("org.checkerframework.checker.nullness.qual.NonNull"),
	override("java.lang.Override");

	final String className;

	private CodeGenAnnotation(String className) {
		this.className = className;
	}

	String simpleName() {
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/** The type with this annotation, as a return or parameter type. */
	public AnnotatedType wrap(Type<?> type) {
		return new AnnotatedType(this, type);
	}

	public record AnnotatedType(CodeGenAnnotation annotation, Type<?> type) {
	}
}
