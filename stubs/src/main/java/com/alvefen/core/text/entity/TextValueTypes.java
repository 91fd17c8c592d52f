// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.entity;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.Type;

/** The text forms of values: plain text, and bytes as base64url. */
public final class TextValueTypes {
	private TextValueTypes() {
	}

	public static final Type<String> string = new Type<>(new MultiPartName("text", "string"));
	public static final Type<String> b64url = new Type<>(new MultiPartName("text", "b64url"));

	static {
		ByteArray.rawType.convertsTo(b64url, (ctx, value) -> value.read(TextCodec.base64url));
	}
}
