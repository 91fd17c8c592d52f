/*
 * Writes entities to a queue and returns their message ids, either directly or through a promise
 * that is awaited later.
 */
package com.alvefen.msgqueue;

import com.alvefen.msgqueue.entity.MsgEntity;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface MsgQueueWriter extends AutoCloseable {
	
	public @NonNull MsgId enqueue(@NonNull MsgEntity entity) throws MsgQueueException;

	/*
	 *Enqueues the entity; the returned promise yields its message id.
	 */
	public @NonNull WritePromise asyncEnqueue(@NonNull MsgEntity entity) throws MsgQueueException;

	@Override
	public void close() throws MsgQueueException;

	/**
	 * Handle for an asynchronous enqueue. await yields the message id or throws.
	 */
	public interface WritePromise {
		public @NonNull MsgId await() throws MsgQueueException;
		
		/**
		 * Wraps an id that is already known, so await returns it at once and never throws.
		 */
		public static @NonNull WritePromise valueOf(@NonNull MsgId msgId) {
			return new WritePromise() {
				@Override
				public @NonNull MsgId await() {
					return msgId;
				}
			};
		}
	}

}
