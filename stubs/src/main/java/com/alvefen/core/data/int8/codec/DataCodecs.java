// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;

/** Codecs for raw bytes. */
public final class DataCodecs {
	private DataCodecs() {
	}

	/** The bytes as they are; reading takes all that remain. */
	public static final BytesCodec<ByteArray> byteArray = new BytesCodec<ByteArray>() {
		@Override
		public void write(ByteWriter writer, ByteArray value) {
			writer.write(value);
		}

		@Override
		public ByteArray read(ByteReader reader) {
			try (ByteArrayBuilder out = new ByteArrayBuilder(256, Integer.MAX_VALUE)) {
				byte[] one = new byte[1];
				while (reader.hasMore()) {
					one[0] = reader.read();
					out.write(one, 0, 1);
				}
				return out.done();
			}
		}
	};

	/** A variable-length count, then the bytes. */
	public static final BytesCodec<ByteArray> varLenByteArray = new BytesCodec<ByteArray>() {
		@Override
		public void write(ByteWriter writer, ByteArray value) {
			VariableLengthEncoder.writeLong(writer, value.size());
			writer.write(value);
		}

		@Override
		public ByteArray read(ByteReader reader) {
			return reader.readArray((int) VariableLengthEncoder.readLong(reader));
		}
	};
}
