package com.alvefen.msgqueue;

import com.alvefen.msgqueue.common.MsgQueueStatus;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Snapshot of a queue's state. firstMsgId, lastMsgId and nextMsgId bound its readable range.
 */
public interface MsgQueueInfo {
	//the instant when the this queue was created
	public @NonNull Instant created();
	public @NonNull MsgQueueStatus status();
	//the first msg id ot still be served
	public @NonNull MsgId firstMsgId();
	public @NonNull MsgId lastMsgId();
	public @NonNull MsgId nextMsgId();
	public boolean canWrite();
	public boolean canRead();
}
