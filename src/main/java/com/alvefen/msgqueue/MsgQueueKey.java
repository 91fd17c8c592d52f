/*
 * Typed identifier wrapping one long, registered as an id type that can rebuild a key from a byte
 * reader. It writes itself as its type key followed by the variable-length value.
 */
package com.alvefen.msgqueue;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.lang.id.Id;
import com.alvefen.core.lang.id.IdType;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MsgQueueKey extends Id {
	/**
	 * Registered with internal number 7 and a factory that builds keys through the private reader
	 * constructor.
	 */
	public static final @NonNull IdType<MsgQueueKey> type = IdType.internalValueOf(
			7,
			MsgQueueKey.class, 
			r -> new MsgQueueKey(r));
	private final long keyValue;
	public MsgQueueKey(long keyValue) {
		this.keyValue = keyValue;
	}

	/**
	 * Reads a single variable-length value, the same one writeId writes after the type key.
	 */
	private MsgQueueKey(@NonNull ByteReader reader) {
		this.keyValue = reader.read(VariableLengthEncoder.codec);
	}

	@Override
	@Pure
	public int hashCode() {
		// Mixes in the class hash, so keys of different classes with equal values tend to hash
		// apart.
		return getClass().hashCode() * 31 + Long.hashCode(keyValue); 
	}

	@Override
	@Pure
	public @EnsuresNonNullIf(expression = "#1", result = true) boolean equals(@Nullable Object obj) {
		return obj instanceof MsgQueueKey comp && comp.keyValue==this.keyValue;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "MsgQueue["+keyValue+"]";
	}

	@Override
	public void writeId(@NonNull ByteWriter writer) {
		idKey().write(writer);
		writer.write(VariableLengthEncoder.codec, keyValue);
	}

	@Override
	public @NonNull IdType<? extends MsgQueueKey> type() {
		return type;
	}

	
	
}
