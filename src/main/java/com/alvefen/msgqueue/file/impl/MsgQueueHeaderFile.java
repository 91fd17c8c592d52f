/*
 * Keeps a message queue's header in a memory-mapped file: a fixed identity block (magic, version,
 * a SHA-256 key of the queue id with "header" appended, creation time) followed at byte 48 by a
 * rewritable record of queue positions and status. One constructor creates and initializes a new
 * file, the other opens an existing one and rejects it unless magic, version and key match. The
 * position fields live in memory and are copied to the mapping by writeMetaData and back by
 * readMetaData, so update, open and close push state while refresh pulls state written through the
 * same file. Writable modes hold an exclusive file lock until close.
 */
package com.alvefen.msgqueue.file.impl;

import com.alvefen.core.crypto.digest.CommonDigest;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.bytebuffer.ByteBufferByteArray;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.WebUtil;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.common.MsgQueueStatus;
import com.alvefen.msgqueue.file.io.OpenMode;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.time.Instant;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

class MsgQueueHeaderFile
	implements TextPrintable, AutoCloseable {
	protected final @NonNull FileMsgQueueSpi spi;
	private final @NonNull OpenMode openMode;
	private final @NonNull FileChannel ch;
	private final @NonNull ByteBufferByteArray io;
	private final @NonNull MultiPartName id;
	
	/**
	 * Compared byte for byte with the first four bytes whenever an existing file is opened.
	 */
	private static final @NonNull ByteArray fileMagic = ByteArray.valueOf(
		TextCodec.ascii, 
		"QHDR");
	private final int version;
	/**
	 * Never read from the file but recomputed from the queue id, so a header opened under a
	 * different queue id fails the key check.
	 */
	private final @NonNull ByteArray key;
	private final @NonNull Instant created;	//Date-Time when initialized
	/**
	 * 4 bytes magic + 4 version + 32 key + 8 creation millis = 48, so the metadata record starts
	 * right after the identity block; it takes 8×8 + 4 + 8 = 76 bytes, ending at byte 124.
	 */
	private static final int dataPosition = 48;
	/**
	 * Mapping length for a new file only; an opened file maps its whole current length instead.
	 */
	private static final int headerSize = 508;
	/**
	 * Epoch millis of the last state change; it is also written as the record's final field so a
	 * reader can tell a complete record from a torn one.
	 */
	private long lastUpdate;
	private long firstFileNo;
	private long firstMsgSeq;
	private long lastFileNo;
	private long lastMsgOffset;
	private long lastMsgSeq;
	private long nextMsgOffset;
	private long nextMsgSeq;
	private @NonNull MsgQueueStatus status;
	
	/**
	 * Null only in read-only mode; close relies on that to decide whether to write the closed
	 * status.
	 */
	private final @Nullable FileLock lock;
	
	/**
	 * Creates the file, writes the identity block followed by the length-prefixed encoded first
	 * message id, then the initial positions: file 1, sequences starting at 1, offsets 0.
	 * Everything is forced to disk before the lock is tried.
	 */
	public MsgQueueHeaderFile(
	
			@NonNull FileMsgQueueSpi spi, 
		@NonNull File file,
		@NonNull MsgId firstMessageId) 
	throws MsgQueueException {
		this.spi = spi;
		id =spi
			.id()
			.append("header");
		openMode = OpenMode.createNew;
		version = 3;
		key = CommonDigest.sha256.digest(id);
		created = Instant.now();
		try {
			ch = FileChannel.open(file.toPath(), openMode.openOptions);
			try {
				io = new ByteBufferByteArray(ch.map(openMode.mapMode, 0, headerSize));
				io.position(0);
				try (ByteWriter out = io.openWriter();) {
					out.write(fileMagic);
					out.write(NumberCodecs.fixedLenInt32, version);
					out.write(key);
					out.write(NumberCodecs.fixedLenInt64, created.toEpochMilli());
					ByteArray encFirstMessageId = firstMessageId.encoded();
					out.write(VariableLengthEncoder.codec, Long.valueOf(encFirstMessageId.size()));
					out.write(encFirstMessageId);
				}
				status = MsgQueueStatus.open;
				lastFileNo = 1L;
				lastMsgOffset = 0L;
				lastMsgSeq = 0L;
				nextMsgOffset = 0L;
				nextMsgSeq = 1L;
				firstFileNo = 1L;
				firstMsgSeq = 1L;
				writeMetaData();
				ch.force(true);
				// tryLock returns null when another process holds an overlapping lock, which turns
				// into a "lock" exception and closes the channel.
				lock = ch.tryLock();
				if (lock == null)
					throw newException("lock","Failed to obtain an exclusive file lock", null);
			} catch (IOException | MsgQueueException e) {
				// Closing the channel also releases the lock.
				ch.close();
				throw e;
			}
		} catch (IOException e) {
			throw newException("open", "Failed to open with $[exception (debugString)]", e);
		}
	}

	/**
	 * Opens an existing header. In writable modes the lock is taken before any field is read, so
	 * validation and the metadata read happen under it. Magic, version and key are checked in that
	 * order and the first mismatch throws with expected and actual values. The stored status is
	 * kept as is; call open() to mark the queue open.
	 */
	public MsgQueueHeaderFile(
			@NonNull FileMsgQueueSpi spi,
		@NonNull File file,
		@NonNull OpenMode openMode)
	throws MsgQueueException {
		this.spi = spi;
		id = spi
			.id()
			.append("header");
		this.openMode = openMode;
		version = 3;
		key = CommonDigest.sha256.digest(id);
		try {
			ch = FileChannel.open(file.toPath(), openMode.openOptions);
			try {
				io = new ByteBufferByteArray(ch.map(openMode.mapMode, 0, file.length()));
				if (openMode != OpenMode.readOnly) {
					lock = ch.tryLock();
					if (lock == null)
						throw newException("lock", "Failed to obtain an exclusive file lock", null);
				} else
					lock = null;
			
				io.position(0);
				try (ByteReader in = io.openReader();) {
					@NonNull ByteArray magic = in.readArray(4);
					if (!fileMagic.equals(magic))
						throw newException(
							"badMagic", 
							"Magic $[actual] does not match expectations",
							null)
							.add("expected", fileMagic.read(TextCodec.ascii))
							.add("actual", magic.read(TextCodec.ascii));
					int version = in.read(NumberCodecs.fixedLenInt32);
					if (this.version != version)
							throw newException(
							"badVersion",
							"Version $[actual] does not match expectations",
							null)
							.add("expected", this.version)
							.add("actual", version);
					@NonNull ByteArray key = in.readArray(32);
					if (!this.key.equals(key))
						throw newException(
							"badSystemKey",
							"System key does not match expectations",
							null)
							.add("expected", this.key.read(TextCodec.hexString))
							.add("actual", key.read(TextCodec.hexString));
					created = Instant.ofEpochMilli(in.read(NumberCodecs.fixedLenInt64));
				}
				readMetaData();
			} catch (IOException | MsgQueueException e) {
				// Closing the channel also releases the lock.
				ch.close();
				throw e;
			}
		} catch (IOException e) {
			throw newException("open", "Failed to open with $[exception (debugString)]", e);
		}
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printKeyValueLine("lastMsg", lastMsgId().toString(Level.DEBUG))
			.printKeyValueLine("nextMsg", nextMsgId().toString(Level.DEBUG))
			.printKeyValueLine("time", lastUpdate)
			.done()
			.toString();
	}
	
	/**
	 * Turns the symbolic ids last, tail and head into concrete ids from the in-memory positions,
	 * which may be stale until refresh is called. Any other id must have a nonzero offset: an id
	 * at offset 0 of some file throws invalidMsgId, even though head itself resolves to offset 0.
	 */
	public final @NonNull MsgId materialize(final @NonNull MsgId msgId) throws MsgQueueException {	
		if (msgId.equals(MsgId.last))
			return lastMsgId();
		if (msgId.equals(MsgId.tail))
			return nextMsgId();
		if (msgId.equals(MsgId.head))
			return 	firstMsgId();
		if (msgId.offset() == 0)
			throw newException("invalidMsgId", "The message id $[msgId] is invalid", null)
				.add("msgId", msgId);
		return msgId;
	}
	
	public @NonNull Instant created() {
		return created;
	}
	
	public @NonNull MsgQueueStatus status() {
		return status;
	}
	
	/**
	 * The first message is placed at offset 0 of firstFileNo; all three builders pass 0 as the
	 * last toMsgId argument.
	 */
	public @NonNull MsgId firstMsgId() {
		return spi.toMsgId(firstMsgSeq, firstFileNo, 0, 0);
	}
	
	public @NonNull MsgId lastMsgId() {
		return spi.toMsgId(lastMsgSeq, lastFileNo, lastMsgOffset, 0);
	}
	
	/**
	 * Uses lastFileNo, so the next message is assumed to go into the same file as the last one.
	 */
	public @NonNull MsgId nextMsgId() {
		return spi.toMsgId(nextMsgSeq, lastFileNo, nextMsgOffset, 0);
	}

	public void refresh() throws MsgQueueException {
		readMetaData();
	}
	
	/**
	 * Copies positions from the two ids into the fields and the mapping without forcing them to
	 * disk; call flush for durability. The first-message fields are left untouched, and the group
	 * number of nextMsgId is ignored.
	 */
	public void update(
		long lastRecordTime, 
		@NonNull MsgId lastMsgId, 
		@NonNull MsgId nextMsgId)
	throws MsgQueueException {
		lastUpdate = lastRecordTime;
		lastFileNo = lastMsgId.groupNo();
		lastMsgOffset = lastMsgId.offset();
		lastMsgSeq = lastMsgId.uniqueId();
		nextMsgOffset = nextMsgId.offset();
		nextMsgSeq = nextMsgId.uniqueId();
		writeMetaData();
	}

	/**
	 * Stamps the current time and open status, then forces both data and file metadata to disk.
	 */
	public void open() throws MsgQueueException {
		try {
			lastUpdate = System.currentTimeMillis();
			status = MsgQueueStatus.open;
			writeMetaData();
			ch.force(true);
		} catch (IOException e) {
			throw newException("open", "Failed to open with $[exception (debugString)]", e);	
		}
	}
	
	/**
	 * Field order must match readMetaData exactly. Status is stored as its enum ordinal, so
	 * reordering the MsgQueueStatus constants changes how existing headers are read.
	 */
	private void writeMetaData() throws MsgQueueException {
		try {
			io.position(dataPosition);
			try (ByteWriter out = io.openWriter();) {
				out.write(NumberCodecs.fixedLenInt64, lastUpdate);
				out.write(NumberCodecs.fixedLenInt64, firstFileNo);
				out.write(NumberCodecs.fixedLenInt64, firstMsgSeq);
				out.write(NumberCodecs.fixedLenInt64, lastFileNo);
				out.write(NumberCodecs.fixedLenInt64, lastMsgOffset);
				out.write(NumberCodecs.fixedLenInt64, lastMsgSeq);
				out.write(NumberCodecs.fixedLenInt64, nextMsgOffset);
				out.write(NumberCodecs.fixedLenInt64, nextMsgSeq);
				out.write(NumberCodecs.fixedLenInt32, status.ordinal());
				out.write(NumberCodecs.fixedLenInt64, lastUpdate);	//Double book this to secure that the data has been written.
			}
		} catch (Exception e) {
			throw newException("writeData", "Failed to write data due to $[cause]", e);
		}
	}
	
	private void readMetaData() throws MsgQueueException {
		try {
			// Repeats the read until the trailing lastUpdate copy equals the leading one, so a
			// record caught half-written through the shared mapping is read again rather than
			// used. One still torn after a second of re-reads was left so by a crash, and fails.
			int reads = 0;
			for (boolean done = false; !done;) {
				io.position(dataPosition);
				try (ByteReader in = io.openReader();) {
					lastUpdate = in.read(NumberCodecs.fixedLenInt64);
					firstFileNo = in.read(NumberCodecs.fixedLenInt64);
					firstMsgSeq = in.read(NumberCodecs.fixedLenInt64);
					lastFileNo = in.read(NumberCodecs.fixedLenInt64);
					lastMsgOffset = in.read(NumberCodecs.fixedLenInt64);
					lastMsgSeq = in.read(NumberCodecs.fixedLenInt64);
					nextMsgOffset = in.read(NumberCodecs.fixedLenInt64);
					nextMsgSeq = in.read(NumberCodecs.fixedLenInt64);
					// An ordinal outside the enum range throws ArrayIndexOutOfBoundsException,
					// which the outer catch wraps.
					status = MsgQueueStatus.values()[in.read(NumberCodecs.fixedLenInt32)];
					done = in.read(NumberCodecs.fixedLenInt64) == lastUpdate;
				}
				// The throw comes on the 1000th mismatch, after 999 sleeps of at least 1 ms each.
				if (!done && ++reads == 1000)
					throw newException("torn", "The metadata block stays half-written", null);
				if (!done)
					Thread.sleep(1);
			}
		} catch (Exception e) {
			// Catching Exception also wraps the torn exception itself and any InterruptedException
			// from the sleep.
			throw newException("writeData", "Failed to read data due to $[cause]", e);
		}
	}
	
	public void flush() throws MsgQueueException {
		try {
			// force(false) writes the file content but not necessarily its file-system metadata,
			// unlike the force(true) used by open and close.
			ch.force(false);
		} catch (IOException e) {
			throw newException("flush", "Failed to flush with $[cause)]", e);
		}
	}
	
	@Override
	public void print(
			@NonNull ActorContext ctx, 
			@NonNull TextPrinter out, 
			@NonNull Level level) {
		out.print(toString());
		// The detail lines are added only when the requested level is less than or equal to
		// DETAIL.
		if (level.lessThanOrEqualTo(Level.DETAIL)) {
			out.printfln("version:  $[#1]", version);
			out.printfln("key:      $[#1]", key.read(TextCodec.hexString));
			out.printfln("Created:  $[#1]", WebUtil.toWebTime(created));
			out.printfln("1stMsg:   $[#1]", firstMsgId());
			out.println();
			out.printfln("State:    $[#1]", status);
			out.printfln("lstDate:  $[#1]", WebUtil.toWebTime(new Date(lastUpdate)));
			out.printfln("fstMsg:   $[#1]", firstMsgId().toString());
			out.printfln("lstMsg:   $[#1]", lastMsgId().toString());
			out.printfln("nextMsg:  $[#1]", nextMsgId().toString());
		}
	}
	
	/**
	 * Only a writable header records closed status and forces it to disk before releasing the
	 * lock. The finally block closes the channel in every case, even when that write fails.
	 */
	@Override
	public void close() throws MsgQueueException {
		try {
			try {
				@Nullable FileLock lock = this.lock;
				if (lock != null) {
					lastUpdate = System.currentTimeMillis();
					status = MsgQueueStatus.closed;
					writeMetaData();
					ch.force(true);				
					lock.close();
				}
			} finally {
				ch.close();
			}
		} catch (IOException e) {
			throw newException("close", "Failed to close with $[exception (debugString)]", e);
		}	
	}

	/**
	 * Exception ids are the header id with the suffix appended, so a lock failure is reported
	 * under the queue id, then header, then lock.
	 */
	private MsgQueueException newException (String suffix, String msg, @Nullable Throwable cause) {
		return new MsgQueueException(id.append(suffix), msg, cause);
	}
}
