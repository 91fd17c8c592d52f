// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A name made of parts, written joined by '.'. */
public final class MultiPartName {
	private final List<String> parts;

	public MultiPartName(String... parts) {
		this.parts = List.of(parts);
	}

	public MultiPartName append(String... more) {
		List<String> all = new ArrayList<>(parts);
		all.addAll(Arrays.asList(more));
		return new MultiPartName(all.toArray(new String[0]));
	}

	public MultiPartName prepend(String... more) {
		List<String> all = new ArrayList<>(Arrays.asList(more));
		all.addAll(parts);
		return new MultiPartName(all.toArray(new String[0]));
	}

	public String shortName() {
		return parts.get(parts.size() - 1);
	}

	public String rootName() {
		return parts.get(0);
	}

	public static MultiPartName valueOf(String text) {
		return new MultiPartName(text.split("\\."));
	}

	public static MultiPartName fromFullyQualifiedString(String text) {
		return valueOf(text);
	}

	@Override
	public String toString() {
		return String.join(".", parts);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MultiPartName other && parts.equals(other.parts);
	}

	@Override
	public int hashCode() {
		return parts.hashCode();
	}
}
