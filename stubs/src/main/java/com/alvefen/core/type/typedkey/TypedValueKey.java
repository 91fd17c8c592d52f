// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type.typedkey;

/** A key of type K for values of type T. */
public interface TypedValueKey<K, T> {
	public K valueKey();
}
