// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.BytesCodec;

/** An identifier that writes itself as its id type's number followed by its own bytes. */
public abstract class Id {
	/** Reads the id type's number and hands the rest to that id type's reader. */
	public static final BytesCodec<Id> codec = new BytesCodec<Id>() {
		@Override
		public void write(ByteWriter writer, Id value) {
			value.writeId(writer);
		}

		@Override
		public Id read(ByteReader reader) {
			return IdType.read(reader);
		}
	};

	public abstract void writeId(ByteWriter writer);

	public abstract IdType<? extends Id> type();

	public IdType<? extends Id> idKey() {
		return type();
	}
}
