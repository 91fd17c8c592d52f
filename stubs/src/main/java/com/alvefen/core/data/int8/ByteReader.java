// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.data.int8;

import com.alvefen.core.data.int8.codec.BytesCodec;

/** Reads bytes in order. */
public interface ByteReader extends AutoCloseable {
	public boolean hasMore();

	public void skip(int len);

	public byte read();

	public void read(byte[] buffer, int bufferOffset, int len);

	public default <T> T read(BytesCodec<T> codec) {
		return codec.read(this);
	}

	public default ByteArray readArray(int len) {
		byte[] bytes = new byte[len];
		read(bytes, 0, len);
		return ByteArray.wrap(bytes);
	}

	@Override
	public void close();
}
