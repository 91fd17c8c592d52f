// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.data.int8;

import com.alvefen.core.data.int8.codec.BytesCodec;
import com.alvefen.core.type.JavaType;

import java.util.Arrays;

/** Immutable bytes, equal when their content is. */
public final class ByteArray {
	public static final JavaType<ByteArray> rawType = JavaType.forClass(ByteArray.class);

	private final byte[] bytes;

	private ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Takes the array as it is: the caller hands it over. */
	public static ByteArray wrap(byte[] bytes) {
		return new ByteArray(bytes);
	}

	public static <T> ByteArray valueOf(BytesCodec<T> codec, T value) {
		return codec.toByteArray(value);
	}

	public int size() {
		return bytes.length;
	}

	public byte[] toBytes() {
		return bytes.clone();
	}

	public ByteReader openReader() {
		return new ByteReader() {
			private int pos;

			@Override
			public boolean hasMore() {
				return pos < bytes.length;
			}

			@Override
			public void skip(int len) {
				available(len);
				pos += len;
			}

			@Override
			public byte read() {
				available(1);
				return bytes[pos++];
			}

			@Override
			public void read(byte[] buffer, int bufferOffset, int len) {
				available(len);
				System.arraycopy(bytes, pos, buffer, bufferOffset, len);
				pos += len;
			}

			private void available(int len) {
				if (len < 0 || len > bytes.length - pos)
					throw new IllegalStateException("Operation requires " + len + " bytes, only " + (bytes.length - pos) + " available.");
			}

			@Override
			public void close() {
			}
		};
	}

	/** Decodes the whole array. */
	public <T> T read(BytesCodec<T> codec) {
		try (ByteReader in = openReader()) {
			return codec.read(in);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteArray other && Arrays.equals(bytes, other.bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return "ByteArray[" + bytes.length + "]";
	}
}
