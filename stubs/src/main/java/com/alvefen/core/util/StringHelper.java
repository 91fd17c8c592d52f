// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.util;

/** Builds "subject[part, part]". */
public final class StringHelper {
	private final StringBuilder text = new StringBuilder();
	private int parts;

	public StringHelper(Object subject) {
		text.append(subject);
	}

	public StringHelper append(Object part) {
		text.append(parts++ == 0 ? "[" : ", ").append(part);
		return this;
	}

	@Override
	public String toString() {
		return parts == 0 ? text.toString() : text + "]";
	}
}
