// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.data.int8;

import com.alvefen.core.data.int8.codec.BytesCodec;

/** Writes bytes in order. */
public interface ByteWriter extends AutoCloseable {
	public void write(byte[] bytes, int offset, int len);

	public default <T> void write(BytesCodec<T> codec, T value) {
		codec.write(this, value);
	}

	public default void write(ByteArray bytes) {
		byte[] raw = bytes.toBytes();
		write(raw, 0, raw.length);
	}

	@Override
	public void close();
}
