/*
 * Base for queue implementations, holding the actor context and queue name. It builds an id from
 * the name, and from that id it builds message ids and exceptions.
 */
package com.alvefen.msgqueue;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class MsgQueueSpi  {
	private final @NonNull MultiPartName id;
	private final @NonNull ActorContext ctx;
	private final @NonNull String queueName;
	
	protected MsgQueueSpi(@NonNull ActorContext ctx, @NonNull String queueName) {
		this.ctx=ctx;
		this.queueName=queueName;
		// The id is the multi-part name of "MsgQueue" and the queue name, and it prefixes every
		// exception key made here.
		this.id=new MultiPartName("MsgQueue",queueName);
	}

	public @NonNull ActorContext ctx() {
		return ctx;
	}
	public @NonNull  String queueName() {
		return queueName;
	}

	public @NonNull MultiPartName id() {
		return id;
	}
	
	/**
	 * seqNo becomes the unique id, fileNo the group, and len the scale. estNextMsgId therefore
	 * advances the offset by len: offset 100 with len 20 gives 120.
	 */
	public @NonNull MsgId toMsgId(long seqNo, long fileNo, long offset, int len) {
		return new MsgId(seqNo, fileNo, offset, len);
	}

	/**
	 * The exception key is the id with the suffix appended.
	 */
	public @NonNull MsgQueueException newException(@NonNull String suffix, @NonNull String msg) {
		return new MsgQueueException(id.append(suffix),msg);
	}


	public @NonNull MsgQueueException newException(@NonNull String suffix, @NonNull String msg,@Nullable Throwable cause) {
		return new MsgQueueException(id.append(suffix),msg,cause);
	}
	
}
