// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.type.JavaType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** A kind of Id, registered under a number that starts each id of its kind. */
public final class IdType<T extends Id> extends JavaType<T> {
	private static final Map<Long, IdType<?>> byNumber = new ConcurrentHashMap<>();

	private final long number;
	private final Function<ByteReader, T> reader;

	private IdType(long number, Class<T> idClass, Function<ByteReader, T> reader) {
		super(idClass);
		this.number = number;
		this.reader = reader;
	}

	public static <T extends Id> IdType<T> internalValueOf(long number, Class<T> idClass, Function<ByteReader, T> reader) {
		IdType<T> type = new IdType<>(number, idClass, reader);
		if (byNumber.putIfAbsent(number, type) != null)
			throw new IllegalStateException("Id type " + number + " is already registered");
		return type;
	}

	/** Writes this id type's number. */
	public void write(ByteWriter writer) {
		writer.write(VariableLengthEncoder.codec, number);
	}

	static Id read(ByteReader in) {
		long number = in.read(VariableLengthEncoder.codec);
		IdType<?> type = byNumber.get(number);
		if (type == null)
			throw new IllegalArgumentException("No id type is registered under " + number);
		return type.reader.apply(in);
	}
}
