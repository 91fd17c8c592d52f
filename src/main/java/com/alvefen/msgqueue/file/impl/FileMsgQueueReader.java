package com.alvefen.msgqueue.file.impl;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.sync.SyncException;
import com.alvefen.core.lang.sync.monitor.LatestEventSource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.MsgQueueReader;
import com.alvefen.msgqueue.common.MsgQueueStatus;
import com.alvefen.msgqueue.common.RawMsg;
import com.alvefen.msgqueue.entity.MsgEntity;

import java.time.Duration;
import java.util.LinkedList;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Manages reading for a file queue.  It waits on an event consumer of the queue until the requested message is
 * available, then seeks to it in the data files and reads it.
 */
class FileMsgQueueReader implements AutoCloseable,MsgQueueReader {

	private final @NonNull FileMsgQueue parent;

	private final @NonNull LatestEventSource<MsgId>.LatestEventConsumer eventConsumer;

	private final @NonNull MultiPartName id;

	private @Nullable KeyValuePair<MsgQueueDataFile,MsgQueueDataReader> io = null;

	private final @NonNull LinkedList<KeyValuePair<MsgId,MsgEntity>> messages;

	private final @NonNull ActorContext ctx;

	private final @Positive int fetchSize;

	private final @NonNull StreamFilter filter;

	private final @Nullable Duration maxWaitTime;

	private @NonNull MsgId nextMsgId;

	private @Nullable KeyValuePair<MsgId,MsgEntity> nextEntry;

	/**
	 * The short name of the parsed name keys both the event consumer and every reader opened or
	 * closed on data files, so each reader needs its own name.
	 */
	FileMsgQueueReader(@NonNull ActorContext ctx,@NonNull FileMsgQueue base,@NonNull String name,@NonNull StreamFilter filter,@NonNull MsgId nextMsgId,@Nullable Duration maxWaitTime,@Positive int fetchSize) {
		this.ctx = ctx;
		parent = base;
		id = MultiPartName.fromFullyQualifiedString(name);
		eventConsumer = parent.newEventConsumer(id.shortName());
		this.filter = filter;
		this.fetchSize = fetchSize;
		this.nextMsgId = nextMsgId;
		this.maxWaitTime = maxWaitTime;
		messages = new LinkedList<>();
	}

	/**
	 * Returns the next MsgEntity from the queue.  This should only be called when hasNext is known to be true.
	 */
	@Override
	public @NonNull MsgEntity next() throws MsgQueueException {
		return nextEntry().getValue();
	}

	@Override
	public @NonNull KeyValuePair<MsgId, MsgEntity> nextEntry() throws MsgQueueException {
		// Clearing nextEntry hands each entry out once; the following hasNext call loads the next
		// one.
		KeyValuePair<MsgId,MsgEntity> entry = CommonUtil.asNonNull("nextEntry",nextEntry);
		nextEntry = null;
		return entry;
	}

	@Override
	public boolean hasNext() throws MsgQueueException {
		return hasNext(maxWaitTime);
	}

	/**
	 * Tests to see if there is the next entry.  If one is not available, wait for maxWaitTime and then test again.
	 * @return true if an entry is ready to be read.
	 */
	@Override
	public boolean hasNext(@Nullable Duration maxWaitTime) throws MsgQueueException {
		if (nextEntry != null)
			return true;

		// The buffer is refilled only once drained, and then up to fetchSize messages at a time.
		if (messages.isEmpty())
			fill(maxWaitTime,true);

		if (!messages.isEmpty()) {
			nextEntry = messages.removeFirst();
			return true;
		}

		nextEntry = null;
		return false;
	}

	/**
	 * Calls rawWaitAndSeek+rawReadMessage until enough decodable messages are buffered or no further message is available.
	 * @param maxWaitTime how long to wait for a message to become available
	 * @param toMax fill up to fetchSize messages instead of stopping after the first one
	 * @throws MsgQueueException
	 */
	private void fill(@Nullable Duration maxWaitTime,boolean toMax) throws MsgQueueException {
		// With toMax the loop fills up to fetchSize, otherwise it stops at the first kept message.
		// Only the first message is waited for, up to maxWaitTime; the loop ends early once no
		// further message is already available.
		while ((toMax && messages.size() < fetchSize) || messages.isEmpty()) {
			if (!rawWaitAndSeek(parent.materialize(nextMsgId),messages.isEmpty() ? maxWaitTime : null))
				return;
			KeyValuePair<MsgId, ByteArray> entry = rawReadMessage();
			// nextMsgId advances before decoding, so a message the filter rejects or that fails to
			// decode is never read again.
			nextMsgId = entry.getKey().estNextMsgId();
			try {
				@Nullable MsgEntity msgEntity = MsgEntity.readMsgEntity(ctx,entry.getValue(),filter);
				if (msgEntity!=null)
					messages.add(KeyValuePair.of(entry.getKey(),msgEntity));
			} catch (MsgQueueException e) {
				// Only an undecodable message under acceptAll is kept, as a raw message; any other
				// failure propagates, and that message is already skipped.
				if (e.toKey().rootName().equals("MsgDecodeFailure") && filter==StreamFilter.acceptAll) {
					RawMsg rawMsg = new RawMsg(ctx,entry.getValue());
					messages.add(KeyValuePair.of(entry.getKey(),rawMsg.toMsgEntity()));
					continue;
				}
				throw e;
			}
		}
	}

	@Override
	public @NonNull MsgId estNextMsgId() {
		// Reports the id of the first buffered message, or the id still to be read when the buffer
		// is empty; an entry already moved to nextEntry is not counted.
		return !messages.isEmpty()
				? CommonUtil.asNonNull(messages.peek()).getKey()
				: nextMsgId;
	}

	
	
	@Override
	public boolean isOpen() {return eventConsumer.isOpen();}

	/**
	 * Closes this instance.
	 */
	@Override
	public void close() throws MsgQueueException {
		// io is cleared before closing so a second close does not close the data reader again.
		KeyValuePair<MsgQueueDataFile,MsgQueueDataReader> io = this.io;
		this.io = null;
		if (io != null)
			io.getKey().closeReader(id.shortName());
		eventConsumer.close();
	}

	/**
	 * Debugging
	 */
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("name",id.shortName())
				.printKeyValueLine("nextMsgId",estNextMsgId().toString(Level.LOG))
				.done()
				.toString();
	}

	/**
	 * Waits up to maxWait until the message is available and seeks to it.
	 * @param msgId the message to seek to
	 * @param maxWait how long to wait, null or zero to not wait
	 * @return true if the reader has been positioned at the message
	 * @throws MsgQueueException
	 */
	private boolean rawWaitAndSeek(@NonNull MsgId msgId,@Nullable Duration maxWait) throws MsgQueueException {
		try {
			// A null or zero wait does a single non-blocking check instead of waiting.
			if (maxWait != null && !maxWait.isZero()) {
				if (eventConsumer.waitForEvent(msgId,maxWait)) {
					doSeek(msgId);
					return true;
				}
			} else if (eventConsumer.hasEvent(msgId)) {
				doSeek(msgId);
				return true;
			}
			parent.assertOpen();
			return false;
		} catch (SyncException e) {
			throw newException("seekFailure","Failed to seek to $[msgId] due to $[exception (debugString)]",e)
					.add("msgId", msgId);
		}
	}

	private void doSeek(@NonNull MsgId msgId) throws MsgQueueException {
		try {
			// Availability is checked again because the caller may not have waited for this id.
			if (!eventConsumer.hasEvent(msgId))
				throw newException("seekFailure","Cannot seek to $[msgId (debugString)] as it isn't available yet",null);
			else {
				KeyValuePair<MsgQueueDataFile, MsgQueueDataReader> io = this.io;
				if (io != null) {
					MsgQueueDataFile dataFile = io.getKey();
					MsgId firstMsgId = dataFile.firstMsgId();
					MsgId nextMsgId = dataFile.nextMsgId();

					// When the target is at or past the registered end of a file not opened for
					// writing, flushing exposes data appended but not yet registered.
					if (msgId.groupNo()==dataFile.fileNo() && msgId.offset()>=nextMsgId.offset() && !dataFile.forWrite()) {
						// We may have added data that isn't registered with the data file to speed up the writes.
						dataFile.flush();
						firstMsgId = dataFile.firstMsgId();
						nextMsgId = dataFile.nextMsgId();
					}

					// A target outside [firstMsgId, nextMsgId] needs the reader reopened on the
					// file for the target's group.
					if (msgId.compareTo(firstMsgId) < 0 || msgId.compareTo(nextMsgId) > 0) {
						dataFile.closeReader(id.shortName());
						this.io = null;
						// io is cleared first so a failing open leaves no closed reader behind.
						this.io = parent.openDataReader(id.shortName(),msgId.groupNo());
					}
				} else
					this.io = parent.openDataReader(id.shortName(),msgId.groupNo());

				KeyValuePair<MsgQueueDataFile, MsgQueueDataReader> checkIo = CommonUtil.asNonNull(this.io);
				MsgQueueDataFile dataFile = checkIo.getKey();
				MsgId firstMsgId = dataFile.firstMsgId();
				MsgId nextMsgId = dataFile.nextMsgId();
				MsgQueueStatus status = dataFile.fileStatus();
				// File is complete
				int diff = msgId.compareTo(nextMsgId);
				// A target past the end, or exactly at the end of a complete file, lies at the
				// start of the following file; for example group 3 in a complete file starting at
				// group 3 opens file 4.
				if (diff > 0 || diff==0 && status == MsgQueueStatus.complete) {
					// Seek to the beginning of the next file - we need to advance to the start of the next file if this file is complete so
					// we read the correct value.
					long fileNo = msgId.groupNo();
					if (firstMsgId.groupNo()==fileNo)
						++fileNo;
					dataFile.closeReader(id.shortName());
					this.io = null;
					this.io = checkIo = parent.openDataReader(id.shortName(),fileNo);
					// Data starts after a 512-byte prefix, so offset 100 is at position 612.
					checkIo.getValue().position(MsgQueueDataFile.msgPosition);
				} else {
					// Seek to the first msg we are interested in
					checkIo.getValue().position((int)msgId.offset() + MsgQueueDataFile.msgPosition);
				}
			}
		} catch (SyncException e) {
			throw newException("seekFailure","Failed to seek to $[msgId (debugString)] due to $[exception (debugString)]",e)
					.add("msgId", msgId);
		}
	}


	/**
	 * Read the next message without waiting.
	 * @return the id of the message and its data
	 * @throws MsgQueueException
	 */
	private @NonNull KeyValuePair<MsgId,ByteArray> rawReadMessage() throws MsgQueueException {
		KeyValuePair<MsgQueueDataFile, MsgQueueDataReader> io = this.io;
		if (io==null)
			throw newException("readFailure", "Not read to read a message, please seek first",null);

		MsgQueueDataFile dataFile = io.getKey();
		MsgQueueDataReader reader = io.getValue();

		long nextMsgOffset = dataFile.nextMsgOffset();
		// The reverse of the seek: position 612 gives offset 100.
		int msgOffset = reader.position() - MsgQueueDataFile.msgPosition;
		if (msgOffset >= 0 && msgOffset >= nextMsgOffset && !dataFile.forWrite()) {
			// We may have added data that isn't registered with the data file to speed up the writes.
			dataFile.flush();
			nextMsgOffset = dataFile.nextMsgOffset();
		}

		// A record is a 4-byte start mark, an 8-byte sequence number, a 4-byte size, the data and
		// a 4-byte end mark.
		if (msgOffset >=0 && msgOffset < nextMsgOffset) {
			try {
				// Read the start boundary
				if (!reader.readArray(4).equals(MsgQueueDataFile.startOfMessage)) {
					throw newException("readFailure", "Failed to read message at $[pos]/$[limit]",null)
							.add("pos", msgOffset)
							.add("limit", nextMsgOffset);
				}

				// Read the header, the size and sequence number
				long seqNo = reader.read(NumberCodecs.fixedLenInt64);
				int messageSize = reader.read(NumberCodecs.fixedLenInt32);

				// Now read the message
				ByteArray data = reader.readArray(messageSize);

				// Now read the end boundary
				if (!reader.readArray(4).equals(MsgQueueDataFile.endOfMessage)) {
					throw newException("readMessage", "Failed to read message at $[pos]/$[limit]", null)
							.add("pos", msgOffset)
							.add("limit", nextMsgOffset);
				}

				// Build the id from the sequence number, offset and length of the message
				MsgId msgId = dataFile.toMsgId(seqNo, msgOffset, reader.position() - msgOffset - MsgQueueDataFile.msgPosition);
				return KeyValuePair.of(msgId, data);
			} catch (MsgQueueException e) {
				// Rethrown as is so the generic handler below does not wrap it.
				throw e;
			} catch (Exception e) {
				throw newException("readMessage", "Failed to read message at $[offset]/$[limit] with $[exception (debugString)]", e)
						.add("offset", msgOffset)
						.add("limit", nextMsgOffset);
			}
		} else {
			throw newException("readFailure", "Message offset is invalid: at $[offset]/$[limit]", null)
					.add("offset", msgOffset)
					.add("limit", nextMsgOffset);
		}
	}

	protected @NonNull MsgQueueException newException(@NonNull String suffix,@NonNull String msg,@Nullable Throwable cause) {
		// Exception keys are this reader's name with the suffix appended.
		return new MsgQueueException(id.append(suffix),msg,cause);
	}

}
