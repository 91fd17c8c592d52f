// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.entity;

/** Wrappers that have a text form. */
public interface TextNature {
	public interface TextEntityNature extends TextNature {
		public TextEntity toTextEntity();
	}
}
