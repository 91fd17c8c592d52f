// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;

/** Codecs for numbers: fixed-length ones are big-endian. */
public final class NumberCodecs {
	private NumberCodecs() {
	}

	public static final BytesCodec<Byte> int8 = new BytesCodec<Byte>() {
		@Override
		public void write(ByteWriter writer, Byte value) {
			writer.write(new byte[] { value }, 0, 1);
		}

		@Override
		public Byte read(ByteReader reader) {
			return reader.read();
		}
	};

	public static final BytesCodec<Integer> fixedLenInt32 = new BytesCodec<Integer>() {
		@Override
		public void write(ByteWriter writer, Integer value) {
			writeFixed(writer, value, 4);
		}

		@Override
		public Integer read(ByteReader reader) {
			return (int) readFixed(reader, 4);
		}
	};

	public static final BytesCodec<Long> fixedLenInt64 = new BytesCodec<Long>() {
		@Override
		public void write(ByteWriter writer, Long value) {
			writeFixed(writer, value, 8);
		}

		@Override
		public Long read(ByteReader reader) {
			return readFixed(reader, 8);
		}
	};

	public static final BytesCodec<Integer> varLenInt32 = new BytesCodec<Integer>() {
		@Override
		public void write(ByteWriter writer, Integer value) {
			VariableLengthEncoder.writeLong(writer, value & 0xffffffffL);
		}

		@Override
		public Integer read(ByteReader reader) {
			return (int) VariableLengthEncoder.readLong(reader);
		}
	};

	public static final BytesCodec<Long> varLenInt64 = VariableLengthEncoder.codec;

	private static void writeFixed(ByteWriter writer, long value, int len) {
		byte[] out = new byte[len];
		for (int i = len - 1; i >= 0; i--, value >>= 8)
			out[i] = (byte) value;
		writer.write(out, 0, len);
	}

	private static long readFixed(ByteReader reader, int len) {
		byte[] in = new byte[len];
		reader.read(in, 0, len);
		long value = 0;
		for (byte b : in)
			value = (value << 8) | (b & 0xff);
		return value;
	}
}
