// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.writer.style;

/** Console text styles; plain text shows none of them. */
public interface ConsoleStyle {
	public enum Underline implements ConsoleStyle {
		on
	}
}
