// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang;

/** Detail levels, from the most detailed to the least. */
public enum Level {
	DETAIL,
	DEBUG,
	LOG,
	INFO;

	public boolean lessThanOrEqualTo(Level other) {
		return compareTo(other) <= 0;
	}

	public boolean greaterThanOrEqualTo(Level other) {
		return compareTo(other) >= 0;
	}
}
