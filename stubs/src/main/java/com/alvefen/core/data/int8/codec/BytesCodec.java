// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;

/** Writes a T as bytes and reads one back. */
public interface BytesCodec<T> {
	public void write(ByteWriter writer, T value);

	public T read(ByteReader reader);

	public default ByteArray toByteArray(T value) {
		try (ByteArrayBuilder out = new ByteArrayBuilder(64, Integer.MAX_VALUE)) {
			write(out, value);
			return out.done();
		}
	}
}
