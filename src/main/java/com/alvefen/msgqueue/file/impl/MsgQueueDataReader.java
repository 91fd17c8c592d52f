/*
 * Reads bytes in sequence from a read-only view of a data file's mapping. Each read and skip is
 * checked against the bytes left in the view, and IllegalStateException is thrown when too few
 * remain. Closing the reader tells the owning file to drop one consumer.
 */
package com.alvefen.msgqueue.file.impl;

import com.alvefen.core.data.int8.ByteReader;

import java.nio.ByteBuffer;

import org.checkerframework.checker.nullness.qual.NonNull;

public class MsgQueueDataReader implements ByteReader {
	
	private final @NonNull ByteBuffer data;
	private final @NonNull MsgQueueDataFile dataFile;
	private final @NonNull String name;
	private @NonNull boolean closed = false;
	
	MsgQueueDataReader(@NonNull MsgQueueDataFile dataFile,@NonNull String name,@NonNull ByteBuffer data) {
		this.dataFile = dataFile;
		this.data = data;
		this.name = name;
	}

	public @NonNull ByteBuffer buffer() {
		return data;
	}

	public @NonNull int position() {
		return data.position();
	}

	public void position(@NonNull int position) {
		data.position(position);
	}
	
	/**
	 * Reports the shortfall, with separate wording for a single byte, before the buffer would
	 * throw its own underflow exception.
	 */
	private void assertBytesAvailable(@NonNull int len) {
		int remaining = data.remaining();
		if (len > remaining)
			if (len == 1)
				throw new IllegalStateException("Operation requires at least one byte to be available.");
			else
				throw new IllegalStateException("Operation requires " + len + " bytes, only " + remaining + " available.");
	}

	public @NonNull int available() {
		return data.remaining();
	}

	@Override
	public @NonNull boolean hasMore() {
		return data.hasRemaining();
	}

	@Override
	public void skip(@NonNull int len) {
		assertBytesAvailable(len);
		data.position(data.position()+len);
	}

	public @NonNull byte read() {
		assertBytesAvailable(1);
		return data.get();
	}

	public void read(@NonNull byte @NonNull [] buffer,@NonNull int bufferOffset,@NonNull int len) {
		assertBytesAvailable(len);
		data.get(buffer,bufferOffset,len);
	}

	@Override
	public void close() {
		// The closed flag makes close idempotent, so the file's consumer count is lowered only
		// once per reader.
		if (!closed) {
			closed = true;
			dataFile.closeReader(name);
		}
	}

}
