/*
 * Holds a named reader's position within a file-backed queue: at most one open data file and its
 * byte reader, plus an event consumer from the parent that reports which message ids exist.
 * Callers seek first, through trySeek or one of the waitAndSeek forms, each passing the id through
 * parent.materialize, checking or waiting on the event consumer, then calling doSeek to open the
 * right data file and position the reader. rawReadMessage then decodes the record at that position
 * and returns its id and payload. close releases the data file's reader registered under this
 * reader's short name and closes the event consumer.
 */
package com.alvefen.msgqueue.file.impl;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.bytereader.ByteBufferByteReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.SyncException;
import com.alvefen.core.lang.sync.monitor.SaEventConsumer;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Pair;
import com.alvefen.core.util.StringHelper;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.common.MsgQueueFileStatus;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class FileMsgQueueReaderBase
implements AutoCloseable {
    private final @NonNull FileMsgQueue parent;
    private final @NonNull SaEventConsumer<FileMsgId> eventConsumer;
    private final @NonNull MultiPartName id;
    /**
     * Null until the first seek; the left side is the open data file and the right side reads its
     * bytes, at positions 512 past the message offsets.
     */
    private @Nullable Pair<MsgQueueDataFile,ByteBufferByteReader> io = null;

    FileMsgQueueReaderBase(@NonNull FileMsgQueue parent,@NonNull MultiPartName id) {
        this.parent = parent;
        this.id = id;
        // The consumer is registered under the same short name used when opening and closing data
        // file readers.
        this.eventConsumer = parent.newEventConsumer(id.shortName());
    }

    @Override
    public void close()
    throws MsgQueueException {
        // The field is cleared before closing, so a second close(), or finalize() after close(),
        // does not close the data file reader again.
        @Nullable Pair<MsgQueueDataFile,ByteBufferByteReader> io = this.io;
        this.io = null;
        if (io != null) {
            io.left().closeReader(id.shortName());
        }
        eventConsumer.close();
    }

    @Override
    protected void finalize()
    throws Exception {
        close();
    }

    @Override
    public @NonNull String toString() {
        return new StringHelper(this.getClass())
                .append("name", id.shortName()).toString();
    }

    private void doSeek(@NonNull FileMsgId msgId)
    throws MsgQueueException {
        try {
            // Seeks only to ids the event consumer already has, so no file is opened for a message
            // not yet announced.
            if (!eventConsumer.hasEvent(msgId)) {
                throw MsgQueueException.builder(id.append("seekFailure"), "Cannot seek to $[msgId (debugString)] as it isn't available yet", null)
                        .toException();
            }
            @Nullable Pair<MsgQueueDataFile, ByteBufferByteReader> io = this.io;
            if (io != null) {
                @NonNull MsgQueueDataFile dataFile = io.left();
                @NonNull FileMsgId firstMsgId = dataFile.firstMsgId();
                @NonNull FileMsgId nextMsgId = dataFile.nextMsgId();
                // The current file is kept only when msgId lies between its first and next ids
                // inclusive; otherwise its reader is closed and msgId's own file is opened.
                if (msgId.compareTo(firstMsgId) < 0 || msgId.compareTo(nextMsgId) > 0) {
                    dataFile.closeReader(id.shortName());
                    // Clearing the field before reopening means that if openReader throws, close()
                    // won't close the already closed file again.
                    this.io = null;
                    this.io = parent.openReader(id.shortName(), msgId.fileNo());
                }
            } else {
                this.io = parent.openReader(id.shortName(), msgId.fileNo());
            }
            @NonNull Pair<MsgQueueDataFile, ByteBufferByteReader> checkIo = CommonUtil.asNonNull(this.io);
            @NonNull MsgQueueDataFile dataFile = checkIo.left();
            @NonNull FileMsgId firstMsgId = dataFile.firstMsgId();
            @NonNull FileMsgId nextMsgId = dataFile.nextMsgId();
            @NonNull MsgQueueFileStatus status = dataFile.fileStatus();
            int diff = msgId.compareTo(nextMsgId);
    
            // An id past the file's next id, or equal to it on a complete file, lies in a later
            // file; e.g. seeking seqNo 10 in file 3 whose next id is seqNo 10 and whose status is
            // complete opens file 4 at its first message.
            if (diff > 0 || (diff == 0 && status == MsgQueueFileStatus.complete)) {
                long fileNo = msgId.fileNo();
                // When the open file starts in msgId's file, the file after it is opened;
                // otherwise msgId's own file number is opened.
                if (firstMsgId.fileNo() == fileNo) {
                    fileNo = fileNo + 1;
                }
                dataFile.closeReader(id.shortName());
                this.io = null;
                this.io = checkIo = parent.openReader(id.shortName(), fileNo);
                // Position 512 is where message offset 0 begins, so the reader lands on the first
                // record.
                checkIo.right().position(512);
            } else {
                // Message offsets are relative to byte 512 of the reader, so offset 100 becomes
                // position 612.
                checkIo.right().position((int) msgId.offset() + 512);
            }
        } catch (SyncException e) {
            throw MsgQueueException.builder(id.append("seekFailure"), "Failed to seek to $[msgId (debugString)] due to $[exception (debugString)]", e)
                    .add("msgId", msgId)
                    .toException();
        }
    }

    protected boolean trySeek(@NonNull FileMsgId msgId)
    throws MsgQueueException {
        // Resolves the id through the parent first and returns false at once, without waiting, if
        // the event is not yet available.
        return tryRawSeek(parent.materialize(msgId));
    }

    private boolean tryRawSeek(@NonNull FileMsgId msgId)
    throws MsgQueueException {
        try {
            if (!eventConsumer.hasEvent(msgId)) {
                return false;
            }
            doSeek(msgId);
            return true;
        } catch (SyncException e) {
            throw MsgQueueException.builder(id.append("seekFailure"), "Failed to seek to $[msgId (debugString)] due to $[exception (debugString)]", e)
                    .add("msgId", msgId)
                    .toException();
        }
    }

    protected boolean waitAndSeek(@NonNull FileMsgId msgId)
    throws MsgQueueException {
        return rawWaitAndSeek(parent.materialize(msgId));
    }

    private boolean rawWaitAndSeek(@NonNull FileMsgId msgId)
    throws MsgQueueException {
        try {
            // Blocks until the event consumer reports msgId; a false result returns without
            // calling doSeek, leaving the position unchanged.
            if (!eventConsumer.waitForEvent(msgId)) {
                return false;
            }
            doSeek(msgId);
            return true;
        } catch (SyncException e) {
            throw MsgQueueException.builder(id.append("seekFailure"), "Failed to seek to $[msgId (debugString)] due to $[exception (debugString)]", e)
                    .add("msgId", msgId)
                    .toException();
        }
    }

    protected boolean waitAndSeek(@NonNull FileMsgId msgId, @Nullable Duration maxWait)
    throws MsgQueueException {
        // A null maxWait means no waiting, so this behaves like trySeek.
        if (maxWait != null) {
            return rawWaitAndSeek(parent.materialize(msgId), maxWait);
        } else {
            return tryRawSeek(parent.materialize(msgId));
        }
    }

    @SuppressWarnings("nullness")
    private boolean rawWaitAndSeek(@NonNull FileMsgId msgId,@NonNull Duration maxWait)
    throws MsgQueueException {
        try {
            if (!eventConsumer.waitForEvent(msgId, maxWait)) {
                return false;
            }
            doSeek(msgId);
            return true;
        } catch (SyncException e) {
            throw MsgQueueException.builder(id.append("seekFailure"), "Failed to seek to $[msgId (debugString)] due to $[exception (debugString)]", e)
                    .add("msgId", msgId)
                    .toException();
        }
    }

    protected @NonNull Pair<FileMsgId,ByteArray> rawReadMessage()
    throws MsgQueueException {
        @Nullable Pair<MsgQueueDataFile, ByteBufferByteReader> io = this.io;
        if (io == null) {
            throw MsgQueueException.builder(
                    id.append("readFailure"),
                    "Not read to read a message, please seek first", null)
                    .toException();
        } else {
            assert io != null;
            assert io.left() != null;
            assert io.right() != null;
            @NonNull MsgQueueDataFile dataFile = io.left();
            @NonNull ByteBufferByteReader r = io.right();
            long nextMsgOffset = dataFile.nextMsgOffset();
            // Converts the reader position back to a message offset; only offsets from 0 up to,
            // but not including, the file's next message offset are read.
            int msgOffset = r.position() - 512;
            if (msgOffset >= 0 && msgOffset < nextMsgOffset) {
                try {
                    // Each record is a start marker, a fixed-size seqNo, a fixed-size int payload
                    // size, the payload and an end marker; either marker failing to match aborts
                    // the read.
                    if (!r.readRawByteArray(4).equals(MsgQueueDataFile.startOfMessage)) {
                        throw MsgQueueException.builder(id.append("readFailure"), "Failed to read message at $[pos]/$[limit]", null)
                                .add("pos",msgOffset)
                                .add("limit", nextMsgOffset)
                                .toException();
                    }
                    long seqNo = r.readFixedSizeLong();
                    int messageSize = r.readFixedSizeInt();
                    @NonNull ByteArray data = r.readRawByteArrayFully(messageSize);
                    if (!r.readRawByteArray(4).equals(MsgQueueDataFile.endOfMessage)) {
                        throw MsgQueueException.builder(id.append("readMessage"), "Failed to read message at $[pos]/$[limit]", null)
                                .add("pos", msgOffset)
                                .add("limit", nextMsgOffset)
                                .toException();
                    }
                    // The length passed is the whole record's byte count, the reader position
                    // after the end marker minus 512 and the start offset, e.g. a record at offset
                    // 100 ending at position 652 gives 40. After the read the reader sits just
                    // past this record.
                    @NonNull FileMsgId msgId = dataFile.toMsgId(seqNo, msgOffset, r.position() - msgOffset - 512);
                    return Pair.of(msgId, data);
                } catch (MsgQueueException e) {
                    throw e;
                } catch (Exception e) {
                    throw MsgQueueException.builder(id.append("readMessage"), "Failed to read message at $[offset]/$[limit] with $[exception (debugString)]", e)
                            .add("offset", msgOffset)
                            .add("limit", nextMsgOffset)
                            .toException();
                }
            } else {
                throw MsgQueueException.builder(id.append("readFailure"), "Message offset is invalid: at $[offset]/$[limit]", null)
                        .add("offset", msgOffset)
                        .add("limit", nextMsgOffset)
                        .toException();
            }
        }
    }

    protected MsgQueueException.@NonNull MsgQueueExceptionBuilder exceptionBuilder(String suffix, String msg,
            @Nullable Throwable cause) {
        // Exception ids are appended to this reader's id, so failures name the reader they came
        // from.
        return MsgQueueException.builder(id.append(suffix), msg, cause);
    }
}
