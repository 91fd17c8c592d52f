// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.data.int8.bytebuffer;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;

import java.nio.ByteBuffer;

/** Bytes held in a ByteBuffer; its readers and writers work at the buffer's position and move it. */
public class ByteBufferByteArray {
	private final ByteBuffer buffer;

	public ByteBufferByteArray(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public ByteBuffer buffer() {
		return buffer;
	}

	public int position() {
		return buffer.position();
	}

	public void position(int position) {
		buffer.position(position);
	}

	public int limit() {
		return buffer.limit();
	}

	public ByteReader openReader() {
		return new ByteReader() {
			@Override
			public boolean hasMore() {
				return buffer.hasRemaining();
			}

			@Override
			public void skip(int len) {
				buffer.position(buffer.position() + len);
			}

			@Override
			public byte read() {
				return buffer.get();
			}

			@Override
			public void read(byte[] bytes, int offset, int len) {
				buffer.get(bytes, offset, len);
			}

			@Override
			public void close() {
			}
		};
	}

	public ByteWriter openWriter() {
		return new ByteWriter() {
			@Override
			public void write(byte[] bytes, int offset, int len) {
				buffer.put(bytes, offset, len);
			}

			@Override
			public void close() {
			}
		};
	}
}
