// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type;

/** Something that knows its type. */
public interface Typed<T> {
	public Type<? extends T> type();
}
