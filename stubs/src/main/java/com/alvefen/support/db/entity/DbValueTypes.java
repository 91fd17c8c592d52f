// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.support.db.entity;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.Type;

/** The forms values take in a database. */
public final class DbValueTypes {
	private DbValueTypes() {
	}

	public static final Type<String> string = new Type<>(new MultiPartName("db", "string"));
}
