// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;

/** Variable-length numbers: 7 bits a byte, low bits first, the high bit set on all but the last byte. */
public final class VariableLengthEncoder {
	public static final BytesCodec<Long> codec = new BytesCodec<Long>() {
		@Override
		public void write(ByteWriter writer, Long value) {
			writeLong(writer, value);
		}

		@Override
		public Long read(ByteReader reader) {
			return readLong(reader);
		}
	};

	private VariableLengthEncoder() {
	}

	static void writeLong(ByteWriter writer, long value) {
		byte[] out = new byte[10];
		int len = 0;
		do {
			byte b = (byte) (value & 0x7f);
			value >>>= 7;
			out[len++] = (byte) (value != 0 ? b | 0x80 : b);
		} while (value != 0);
		writer.write(out, 0, len);
	}

	static long readLong(ByteReader reader) {
		long value = 0;
		for (int shift = 0; shift < 64; shift += 7) {
			byte b = reader.read();
			value |= (long) (b & 0x7f) << shift;
			if ((b & 0x80) == 0)
				return value;
		}
		throw new IllegalStateException("Variable-length number is too long");
	}
}
