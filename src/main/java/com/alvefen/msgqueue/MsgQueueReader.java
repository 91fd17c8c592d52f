/*
 * Reads entries from a queue one at a time, with checks that can wait up to a timeout. Each entry
 * pairs a message id with its entity.
 */
package com.alvefen.msgqueue;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.msgqueue.entity.MsgEntity;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface MsgQueueReader extends AutoCloseable {

	public boolean isOpen() throws MsgQueueException;
	
	public boolean hasNext() throws MsgQueueException;
		
	/**
	 * The timeout is nullable.
	 */
	public boolean hasNext(@Nullable Duration timeout) throws MsgQueueException;
	
	public @NonNull KeyValuePair<MsgId,MsgEntity> nextEntry() throws MsgQueueException;
	
	
	/**
	 * Convenience that drops the id and returns only the entity of the next entry.
	 */
	default @NonNull MsgEntity next() throws MsgQueueException {
		return nextEntry().getValue();
	}
	
	//The estimated id of the next message to be read
	public @NonNull MsgId estNextMsgId();
	
	@Override
	public void close() throws MsgQueueException;
	
	
}
