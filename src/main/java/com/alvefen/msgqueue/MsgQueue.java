/*
 * Entry point to a message queue: it reports queue info and opens writers and readers by queue
 * name, and is closed through AutoCloseable.
 */
package com.alvefen.msgqueue;

import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;

import java.time.Duration;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface MsgQueue extends AutoCloseable {

	public @NonNull MsgQueueInfo info(@NonNull ActorContext ctx) throws MsgQueueException;

	@Override
	public void close() throws MsgQueueException;

	/**
	 * A zero duration, usable as a timeout argument.
	 */
	static final @NonNull Duration doNotBlock = Duration.ofSeconds(0);

	public @NonNull MsgQueueWriter openWriter(@NonNull ActorContext ctx,
			@NonNull String queueName) throws MsgQueueException;

	/**
	 * The reader starts at startId in src and applies the filter. The timeout may be null, and max
	 * must be positive.
	 */
	public @NonNull MsgQueueReader openReader(@NonNull ActorContext ctx, 
			@NonNull String src,
			@NonNull StreamFilter filter,
			@NonNull MsgId startId,
			@Nullable Duration timeout,
			@Positive int max) throws MsgQueueException;

}
