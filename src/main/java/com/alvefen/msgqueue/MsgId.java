/*
 * Identifies a queue message by a unique id, a group number, an offset and an optional scale, held
 * both as fields and as a compact variable-length byte encoding. One constructor builds the bytes
 * from the numbers and the other reads the numbers back from the bytes. Those bytes are also the
 * id's text form in base64url and its byte-array conversion. Equality, hashing and ordering use
 * only the unique id. The constants head, last and tail mark fixed positions, and valueOf maps
 * their names back to the same instances.
 */
package com.alvefen.msgqueue;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MsgId implements Comparable<MsgId>,Typed<MsgId>,TextPrintable{
	/**
	 * Conversions go both ways: to and from ByteArray through the encoded bytes, and to and from
	 * String through toString and valueOf, so the named constants convert by name rather than by
	 * bytes.
	 */
	public static final @NonNull JavaType<MsgId> type = JavaType.forClass(MsgId.class)
			.addKey(new MsgQueueKey(1))
			.convertsTo(ByteArray.rawType, (c,v) -> v.encoded())
			.convertsFrom(ByteArray.rawType, (c,v) -> new MsgId(v))
			.convertsTo(JavaTypes.string, (c,v) -> v.toString()) 
			.convertsFrom(JavaTypes.string, (c, v) -> MsgId.valueOf(v));
	
	private final @NonNull ByteArray encoded;
	private final @NonNegative long uid;
	private final @NonNegative long gid;
	private final @NonNegative long off;
	private final @NonNegative int scale;
	
	public MsgId(@NonNegative long uid,@NonNegative long gid,
			@NonNegative long offset,@NonNegative int scale) {
		this.uid = uid; 
		this.gid=gid;
		off=offset;
		this.scale=scale;
		// Fields are written in the fixed order uid, gid, offset, scale, which is the order the
		// byte-array constructor reads them back.
		try (ByteArrayBuilder msgId = new ByteArrayBuilder(64, 1024)) {
			msgId.write(VariableLengthEncoder.codec, uid);
			msgId.write(VariableLengthEncoder.codec, gid);
			msgId.write(VariableLengthEncoder.codec, offset);
			// A zero scale is left out to shorten the encoding, and the decoder treats a missing
			// trailing value as zero, so the round trip keeps it.
			if (scale > 0)
				msgId.write(VariableLengthEncoder.codec, (long)scale);
			encoded = msgId.done();
		}
	}
	
	public MsgId(@NonNull ByteArray encoded) {
		this.encoded=encoded;
		try (ByteReader r = encoded.openReader()) {
			uid=r.read(VariableLengthEncoder.codec);
			gid=r.read(VariableLengthEncoder.codec);
			off=r.read(VariableLengthEncoder.codec);
			// A fourth value is read only if bytes remain, matching the constructor that omits a
			// zero scale.
			if (r.hasMore())
				scale = r.read(VariableLengthEncoder.codec).intValue();
			else
				scale = 0;
		}
	}
	
	@Override
	public @NonNull JavaType<MsgId> type() {
		return type;
	}
	
	public @NonNegative long uniqueId() {
		return uid;
	}

	public @NonNegative long groupNo() {
		return gid;
	}
	public @NonNegative long offset() {
		return off;
	}
	public @NonNegative int scale() {
		return scale;
	}
	public @NonNull ByteArray encoded() {
		return encoded;
	}
	
	/**
	 * With a scale the next offset is off plus scale: uid 5, off 100, scale 20 gives uid 6, off
	 * 120. Without one the offset becomes 0. The result's scale is always 0.
	 */
	public @NonNull MsgId estNextMsgId() {
		if (scale != 0)
			return new MsgId(uid+1, gid, off+scale, 0);
		else
			return new MsgId(uid+1, gid, 0, 0);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return encoded.read(TextCodec.base64url);
	}
	
	/**
	 * The uid line is printed only when level is less than or equal to LOG. The gid, off and scale
	 * lines also need a nonzero value.
	 */
	public @NonNull String toString(@NonNull Level level) {
		return TextPrinter.forClass(getClass())
			.printValueLine(encoded.read(TextCodec.base64url))
			.printKeyValueLine("uid", uid, level.lessThanOrEqualTo(Level.LOG))
			.printKeyValueLine("gid", gid, 
					gid != 0 && level.lessThanOrEqualTo(Level.LOG))
			.printKeyValueLine("off", off, 
					off != 0 && level.lessThanOrEqualTo(Level.LOG))
			.printKeyValueLine("scale", scale,
					scale != 0 && level.lessThanOrEqualTo(Level.LOG))
			.done().toString();
	}
	
	@Override
	@Pure
	public int hashCode() {
		// Hashes only uid so that it agrees with equals.
		return Long.hashCode(uid);
	}
	
	@Override
	@Pure
	public @EnsuresNonNullIf(expression = "#1", result = true) boolean equals(@Nullable Object obj) {
		// Only uid is compared, so ids differing in gid, offset or scale are equal, and the
		// anonymous constants equal any plain MsgId with the same uid.
		return obj instanceof MsgId comp && uid == comp.uid;
	}
	
	@Override
	@Pure
	public int compareTo(@NonNull MsgId o) {
		return Long.compare(uid, o.uid);
	}

	/**
	 * Each constant overrides only toString. Its encoded bytes still hold the numeric fields, so
	 * its byte conversion yields those bytes while its string conversion yields the name.
	 */
	public static final @NonNull MsgId head = new MsgId(1, 0, 0, 0) {
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "head";
		}
	};
	
	/**
	 * Sits one uid below tail, so last sorts just before tail under compareTo.
	 */
	public static final @NonNull MsgId last = new MsgId(Long.MAX_VALUE-1, 0, 0, 0) {
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "last";
		}
	};
	
	public static final @NonNull MsgId tail = new MsgId(Long.MAX_VALUE, 0, 0, 0) {
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "tail";
		}
	};
	

	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter out, @NonNull Level level) {
		// Uses toString, so the constants print as MsgId[head] and similar rather than as
		// base64url.
		out.print("MsgId["+toString()+"]");
		if (level.lessThanOrEqualTo(Level.LOG))
			out.println().startFormat(Indent.format)
				.printKeyValueLine("uid", uid)
				.printKeyValueLine("gid", gid, gid != 0)
				.printKeyValueLine("offset", off, off != 0)
				.printKeyValueLine("scale", scale, scale != 0)
				.endFormat();
	}
	
	/**
	 * A trailing "+" means decode the text before it and step forward with estNextMsgId: text that
	 * decodes to uid 5 and scale 0 gives uid 6, offset 0.
	 */
	public static @NonNull MsgId valueOf(@NonNull String text) {
		return switch (text) {
			case "head" -> head;
			case "tail" -> tail;
			case "last" -> last;
			default -> 
				text.endsWith("+") ? 
						new MsgId(ByteArray.valueOf(TextCodec.base64url, text.substring(0, text.length()-1))).estNextMsgId()
						:
						new MsgId(ByteArray.valueOf(TextCodec.base64url, text));
		};
	}

}
