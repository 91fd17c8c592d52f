// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang;

/** A product version. */
public interface Version {
	/** One long per product and version: 16 bits each for product, major, minor and patch. */
	public static long makeVersionId(int product, int major, int minor, int patch) {
		return ((long) (product & 0xffff) << 48) | ((long) (major & 0xffff) << 32) | ((long) (minor & 0xffff) << 16) | (patch & 0xffff);
	}
}
