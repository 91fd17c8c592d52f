// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.writer.format;

/** Indents the lines printed while it is in force. */
public final class Indent {
	public static final Indent format = new Indent();

	private Indent() {
	}
}
