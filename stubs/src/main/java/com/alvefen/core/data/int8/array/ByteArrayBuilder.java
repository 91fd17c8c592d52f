// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.data.int8.array;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;

import java.util.Arrays;

/** Collects bytes up to a maximum size; done() gives them as a ByteArray. */
public class ByteArrayBuilder implements ByteWriter {
	private final int maxSize;
	private byte[] bytes;
	private int size;

	public ByteArrayBuilder(int initialSize, int maxSize) {
		this.bytes = new byte[Math.max(1, initialSize)];
		this.maxSize = maxSize;
	}

	@Override
	public void write(byte[] data, int offset, int len) {
		if (len > maxSize - size)
			throw new IllegalStateException("Writing " + len + " bytes exceeds the maximum size " + maxSize);
		if (size + len > bytes.length)
			bytes = Arrays.copyOf(bytes, (int) Math.min(maxSize, Math.max(size + len, 2L * bytes.length)));
		System.arraycopy(data, offset, bytes, size, len);
		size += len;
	}

	public ByteArray done() {
		return ByteArray.wrap(Arrays.copyOf(bytes, size));
	}

	@Override
	public void close() {
	}
}
