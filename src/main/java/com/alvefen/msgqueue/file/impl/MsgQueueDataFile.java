/*
 * Keeps one numbered segment of a message queue in a memory-mapped file, made of a 64-byte header,
 * a 32-byte metadata block at offset 64, and message records from offset 512 on. The header holds
 * the magic, the version, a SHA-256 key of the segment id, the creation time, the file number and
 * the first sequence number. One constructor creates and locks a new file and writes its header;
 * the other maps an existing file, checks the header and reads the metadata, locking unless
 * read-only. writeMsg appends records and rewrites the metadata, while readers get read-only views
 * of the same mapping. A shared consumer count, starting at one, decides when the last close
 * writes the final status, releases the lock and closes the channel.
 */
package com.alvefen.msgqueue.file.impl;

import com.alvefen.core.crypto.digest.CommonDigest;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.bytebuffer.ByteBufferByteArray;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.io.SaIoRuntimeException;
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
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

class MsgQueueDataFile implements TextPrintable {
	
	protected final @NonNull FileMsgQueueSpi spi;
	
	private final @NonNull OpenMode openMode;
	private final @NonNull FileChannel ch;
	private final @NonNull ByteBufferByteArray io;
	private final @NonNull MultiPartName id;
	private @Nullable FileLock lock;
	/**
	 * Starts at one for the instance itself. Each openWriter, openReader and open call adds one,
	 * and each closeReader takes one. closeWriter takes one only while the lock is held. Reaching
	 * zero triggers doClose.
	 */
	private final @NonNull AtomicInteger consumerCount = new AtomicInteger(1);
		
	private static final @NonNull ByteArray fileMagic = ByteArray.valueOf(TextCodec.ascii,"QDAT");
	
	private final @NonNull int version;
	private final @NonNull ByteArray key;
	private final @NonNull Date created;
	private final @NonNull long fileNo;
	private final @NonNull long firstSeqNo;
	
	/**
	 * The header written by the constructors takes 4+4+32+8+8+8 = 64 bytes, so the metadata block
	 * starts right after it.
	 */
	private static final @NonNull int dataPosition = 64;
	private @NonNull long lastUpdate;
	private @NonNull long nextSeqNo;
	private @NonNull int nextMsgOffset;
	private @NonNull MsgQueueStatus status;
	
	/**
	 * Messages start here, and nextMsgOffset counts from this position rather than from the start
	 * of the file.
	 */
	static final @NonNull int msgPosition = 512;
	/**
	 * Framing per record is a 4-byte start marker, an 8-byte sequence number, a 4-byte length and
	 * a 4-byte end marker, so 4+8+4+4 = 20.
	 */
	static final @NonNull int msgOverhead = 20;
	static final @NonNull ByteArray startOfMessage = ByteArray.valueOf(TextCodec.ascii, "[[[[");
	static final @NonNull ByteArray endOfMessage = ByteArray.valueOf(TextCodec.ascii, "]]]]");

	private final @NonNull int maxSize;
	
	/**
	 * Creates a new segment. The file is mapped at the configured maximum length, exclusively
	 * locked, given its header and an open metadata block, forced to disk, and left positioned at
	 * the first message slot.
	 */
	public MsgQueueDataFile(@NonNull FileMsgQueueSpi spi,@NonNull File file,@NonNull long fileNo,@NonNull long firstSeqNo) throws MsgQueueException {
		this.spi = spi;
		id = spi.id().append("data",Long.toString(fileNo));
		openMode = OpenMode.createNew;
		this.maxSize = spi.maxDataFileLen();
		this.version = 3;
		nextSeqNo = firstSeqNo;
		this.firstSeqNo = firstSeqNo;
		this.fileNo = fileNo;
		created = new Date();
		// The key is derived from the id, which includes the queue id and the file number, so the
		// other constructor can reject a file whose stored key differs.
		this.key = CommonDigest.sha256.digest(id);
		try {
			ch = FileChannel.open(file.toPath(),openMode.openOptions);
			try {
				io = new ByteBufferByteArray(ch.map(openMode.mapMode, 0, maxSize));
				// tryLock returns null when another program holds an overlapping lock, which fails
				// the creation instead of waiting for the lock.
				lock = ch.tryLock();
				if (lock==null)
					throw newException("lock", "Failed to obtain an exclusive file lock",null);
				io.position(0);
				try (ByteWriter out = io.openWriter()) {
					out.write(fileMagic);
					out.write(NumberCodecs.fixedLenInt32,version);
					out.write(key);
					out.write(NumberCodecs.fixedLenInt64,created.getTime());
					out.write(NumberCodecs.fixedLenInt64,fileNo);
					out.write(NumberCodecs.fixedLenInt64,firstSeqNo);
				}
				status = MsgQueueStatus.open;
				nextMsgOffset = 0;
				lastUpdate = created.getTime();
				// The metadata written here has nextMsgOffset 0 and status open, so a reader
				// opening the file sees an empty open segment.
				writeMetaData();
				ch.force(true);
				io.position(msgPosition);
			} catch (IOException | MsgQueueException e) {
				// Closing the channel also releases the lock.
				ch.close();
				throw e;
			}
		} catch (IOException e) {
			throw newException("open", "Failed to open with $[exception (debugString)]", e);
		}
	}
	
	void openWriter(@NonNull String name) {
		consumerCount.incrementAndGet();
	}
	
	@NonNull MsgQueueDataReader openReader(@NonNull String name) {
		consumerCount.incrementAndGet();
		// The read-only view shares the mapped bytes, so messages written later become visible
		// through it. It has its own position, which starts at io's current position.
		return new MsgQueueDataReader(this,name,io.buffer().asReadOnlyBuffer());
	}
	
	/**
	 * While the lock is held, each call persists the closed status and forces it to disk. A
	 * complete status is left as is. The file is released only when the consumer count falls to
	 * zero. Without the lock, nothing is written and the count is not lowered.
	 */
	void closeWriter(@NonNull String name) throws MsgQueueException {
		try {
			@Nullable FileLock lock = this.lock;
			if (lock!=null) {
				lastUpdate = System.currentTimeMillis();
				if (status == MsgQueueStatus.open)
					status = MsgQueueStatus.closed;
				writeMetaData();
				ch.force(true);
				if (consumerCount.decrementAndGet() == 0)
					doClose();
			}
		} catch (IOException e) {
			throw newException("close", "Failed to close with $[exception (debugString)]", e);
		}
	}
	
	void closeReader(@NonNull String name) {
		if (consumerCount.decrementAndGet() == 0)
			doClose();
	}
	
	/**
	 * Maps an existing segment at its current length, which is cast to int. A read-only open takes
	 * no lock. The header is checked field by field against the values derived from spi and
	 * fileNo.
	 */
	public MsgQueueDataFile(@NonNull FileMsgQueueSpi spi,@NonNull File file,@NonNull long fileNo,@NonNull OpenMode openMode) throws MsgQueueException {
		this.spi = spi;
		id = spi.id().append("data",Long.toString(fileNo));
		this.openMode = openMode;
		this.maxSize = (int)file.length();
		this.version = 3;
		this.key = CommonDigest.sha256.digest(id);
		try {
			ch = FileChannel.open(file.toPath(),openMode.openOptions);
			try {
				io = new ByteBufferByteArray(ch.map(openMode.mapMode, 0, maxSize));
				if (openMode!=OpenMode.readOnly) {
					lock = ch.tryLock();
					if (lock==null)
						throw newException("lock", "Failed to obtain an exclusive file lock",null);
				} else
					lock = null;
				io.position(0);
				try (ByteReader in = io.openReader()) {
					@NonNull ByteArray magic = in.readArray(4);
					if (!fileMagic.equals(magic))
						throw newException("badMagic", "Magic $[actual] does not match expectations",null)
						.add("expected", fileMagic.read(TextCodec.ascii))
						.add("actual",magic.read(TextCodec.ascii));
					int version = in.read(NumberCodecs.fixedLenInt32);
					if (this.version!=version)
						throw newException("badVersion","Version $[actual] does not match expectations",null)
						.add("expected",this.version)
						.add("actual",version);
					@NonNull ByteArray key = in.readArray(32);
					if (!this.key.equals(key))
						throw newException("badSystemKey","System key does not match expectations",null)
						.add("expected",this.key.read(TextCodec.hexString))
						.add("actual",key.read(TextCodec.hexString));
					created = new Date(in.read(NumberCodecs.fixedLenInt64));
					this.fileNo = in.read(NumberCodecs.fixedLenInt64);
					this.firstSeqNo = in.read(NumberCodecs.fixedLenInt64);
					if (this.fileNo!=fileNo)
						throw newException("badFileNo","File id does not match expectations",null)
						.add("expected",fileNo)
						.add("actual",this.fileNo);
				}
				// The metadata, not the header, says how far the messages extend and which
				// sequence number comes next.
				readMetaData();
				io.position(msgPosition);
			} catch (IOException | MsgQueueException e) {
				// Closing the channel also releases the lock.
				ch.close();
				throw e;
			}
		} catch (IOException e) {
			throw newException("open", "Failed to open with $[exception (debugString)]", e);
		}
	}
	
	@NonNull MsgId toMsgId(@NonNull long seqNo,@NonNull int position,@NonNull int len) {
		return spi.toMsgId(seqNo,fileNo(),position,len);
	}

	/**
	 * An id equal to nextMsgId names the slot for the next message. It counts as in this file
	 * while more can still be appended, but not once the file is complete. Ids below the first id
	 * or above the next id are outside the file.
	 */
	public @NonNull boolean contains(@NonNull MsgId fileId) {
		@NonNull MsgId firstMsgId = firstMsgId();
		@NonNull MsgId nextMsgId = nextMsgId();
		@NonNull MsgQueueStatus status = fileStatus();
		if (fileId.compareTo(firstMsgId)<0)
			return false;
		int diff = fileId.compareTo(nextMsgId);
		if (diff>0)
			return false;
		if (diff<0)
		    return true;
		return status != MsgQueueStatus.complete;
	}
	
	public @NonNull long fileNo() {
		return fileNo;
	}
	
	public @NonNull MsgId firstMsgId() {
		return toMsgId(firstSeqNo,msgPosition,0);
	}
	
	public @NonNull long lastMsgTime() {
		return lastUpdate;
	}
	
	public @NonNull long nextMsgOffset() {
		return nextMsgOffset;
	}
	
	public @NonNull MsgId nextMsgId() {
		return toMsgId(nextSeqNo,nextMsgOffset,0);
	}
	
	public @NonNull long nextSeqNo() {
		return nextSeqNo;
	}

	/**
	 * Reopens a file that was closed but not completed, counting one more consumer. The open
	 * status is persisted at once, so readers that call flush see it.
	 */
	public void open() throws MsgQueueException {
		if (status==MsgQueueStatus.complete)
			throw newException("isComplete", "Cannot open because the file is already complete",null);
		consumerCount.getAndIncrement();
		try {
			lastUpdate = System.currentTimeMillis();
			status = MsgQueueStatus.open;
			writeMetaData();
			ch.force(true);
		} catch (Exception e) {
			throw newException("open", "Failed to open with $[cause]", e);
		}
	}
	
	/**
	 * Writes lastUpdate, nextSeqNo, nextMsgOffset and the status ordinal, then lastUpdate again as
	 * a trailer. readMetaData uses the matching trailer to tell a complete block from one caught
	 * mid-write. Nothing is forced here; callers decide when to sync.
	 */
	private void writeMetaData() throws MsgQueueException {
		try {
			// The shared position is put back, so it stays among the messages.
			int position = io.position();
			io.position(dataPosition);
			try (ByteWriter out = io.openWriter()) {
				out.write(NumberCodecs.fixedLenInt64,lastUpdate);
				out.write(NumberCodecs.fixedLenInt64,nextSeqNo);
				out.write(NumberCodecs.fixedLenInt32,nextMsgOffset);
				out.write(NumberCodecs.fixedLenInt32,status.ordinal());
				out.write(NumberCodecs.fixedLenInt64,lastUpdate);
			}
			io.position(position);
		} catch (Exception e) {
			throw newException("writeMetaData", "Failed to write data due to $[cause]", e);
		}
	}
	
	private void readMetaData() throws MsgQueueException {
		boolean done = false;
		// Re-read until the trailing timestamp matches the leading one, so a half-written block is not
		// used. A block still torn after a second of re-reads was left so by a crash, and fails.
		for (int reads = 1; !done; reads++) try {
			// The shared position is put back, so it stays among the messages.
			int position = io.position();
			io.position(dataPosition);
			try (ByteReader in = io.openReader()) {
				lastUpdate = in.read(NumberCodecs.fixedLenInt64);
				nextSeqNo = in.read(NumberCodecs.fixedLenInt64);
				nextMsgOffset = in.read(NumberCodecs.fixedLenInt32);
				// The stored ordinal indexes the enum in its declared order, so the order of the
				// MsgQueueStatus constants decides how existing files are read.
				status = MsgQueueStatus.values()[in.read(NumberCodecs.fixedLenInt32)];
				done = in.read(NumberCodecs.fixedLenInt64)==lastUpdate;
			}
			io.position(position);
			if (!done && reads == 1000)
				throw newException("torn", "The metadata block stays half-written",null);
			if (!done)
				Thread.sleep(1);
		} catch (Exception e) {
			throw newException("readMetaData", "Failed to read data due to $[cause]", e);
		}
	}

	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter out, @NonNull Level level) {
		out.print(toString());
		if (level.lessThanOrEqualTo(Level.DETAIL)) {
			out.println();
			out.printfln("version:  $[#1]",version);
			out.printfln("key:      $[#1]",key.read(TextCodec.hexString));
			out.printfln("Created:  $[#1]",WebUtil.toWebTime(created));
			out.printfln("1stId:    $[#1]",firstMsgId());
			out.println();
			out.printfln("State:    $[#1]",status);
			out.printfln("nextMsg:  0x$[$1(sf=%08x)]",nextMsgOffset);
			out.printfln("nextSeq:  $[#1]",nextSeqNo);
			out.printfln("lstDate:  $[#1]",WebUtil.toWebTime(new Date(lastUpdate)));
		}
	}

	/**
	 * Changes the status in memory only. It reaches the file with the next metadata write, such as
	 * one from writeMsg or a close.
	 */
	public void setStatus(@NonNull MsgQueueStatus fileStatus) {
		this.status = fileStatus;
	}

	/**
	 * A writer persists the closed status, syncs and releases the lock, and the channel is closed
	 * in every case. Failures surface as an unchecked exception, since closeReader declares none.
	 */
	private void doClose() {
		try {
			try {
				@Nullable FileLock lock = this.lock;
				if (lock != null) {
					lastUpdate = System.currentTimeMillis();
					if (status == MsgQueueStatus.open)
						status = MsgQueueStatus.closed;
					writeMetaData();
					ch.force(true);
					lock.close();
					this.lock = null;
				}
			} finally {
				ch.close();
			}
		} catch (Exception e) {
			throw new SaIoRuntimeException(id.append("close"), "Failed to close with $[cause]", e);
		}
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		@NonNull TextPrinter out = TextPrinter.forClass(getClass())
				.printKeyValueLine("fileNo",fileNo);
		if (ch.isOpen())
			out.printKeyValueLine("r/o",lock==null)
			   .printKeyValueLine("r/w", lock != null)
			   .printKeyValueLine("offset",io.position() - msgPosition);
		else
			out.printValueLine("chClosed");
		out.printKeyValueLine("status",fileStatus())
		   .printKeyValueLine("nextOffset",nextMsgOffset)
		   .printKeyValueLine("nextSeq",nextSeqNo)
		   .printKeyValueLine("time",lastUpdate);
		return out.done().toString();
	}

	public @NonNull MsgQueueStatus fileStatus() {
		return status;
	}

	/**
	 * True while the shared io position lies before the end of the written messages. For example,
	 * with nextMsgOffset 40 the data ends at absolute position 552.
	 */
	public @NonNull boolean hasNextMessage() {
		return io.position() < nextMsgOffset+msgPosition;
	}

	/**
	 * Worked case: with maxSize 4096 and nextMsgOffset 0, 512 + 20 + size must stay below 4096, so
	 * a message of up to 3563 bytes fits.
	 */
	public @NonNull boolean willFit(@NonNull ByteArray msg) {
		return nextMsgOffset+msgPosition+msgOverhead+msg.size() < maxSize;
	}

	/**
	 * Appends one record at nextMsgOffset and advances nextSeqNo and nextMsgOffset past it. The
	 * metadata is rewritten but not forced; flush does that. The returned MsgId carries the
	 * record's relative offset and its full length, including the 20 framing bytes.
	 */
	public @NonNull MsgId writeMsg(@NonNull long ts, @NonNull ByteArray msg) throws MsgQueueException {
		int msgOffset = nextMsgOffset;
		long msgSeq = nextSeqNo;
		if (msgOffset<0)
			throw newException("nextMsg", "Message $[seq] offset is incorrect: at $[offset]/$[limit], expecting $[nextMsgOffset]",null)
			.add("seq",nextSeqNo)
			.add("offset",msgOffset)
			.add("limit",io.limit()-msgPosition)
			.add("nextMsgOffset",nextMsgOffset);
		// Absolute end of the record, reported in the error message if the write fails.
		int end = msgOffset+msgPosition+msgOverhead+msg.size();
		try {
			io.position(msgOffset+msgPosition);
			try (ByteWriter out = io.openWriter()) {
				out.write(startOfMessage);
				out.write(NumberCodecs.fixedLenInt64,nextSeqNo++);
				out.write(NumberCodecs.fixedLenInt32,msg.size());
				out.write(msg);
				out.write(endOfMessage);
			}
			// Example: a 100-byte message written at offset 0 ends at 512+120, so nextMsgOffset
			// becomes 120.
			nextMsgOffset = io.position()-msgPosition;
			lastUpdate = ts;
			writeMetaData();
			return toMsgId(msgSeq,msgOffset,nextMsgOffset-msgOffset);
		} catch (MsgQueueException e) {
			throw e;
		} catch (Exception e) {
			throw newException("writeMessage","Failed to write message at $[pos]-$[end]/$[limit],$[maxSize] with $[cause] at $[w]",e)
			    .add("pos", msgOffset+msgPosition)
			    .add("end",end)
			    .add("limit",io.limit())
			    .add("maxSize",maxSize)
			    .add("w",toString());
		}
	}

	/**
	 * True only while this instance holds the file lock, so read-only opens and fully closed files
	 * return false.
	 */
	public @NonNull boolean forWrite() {
		return lock!=null;
	}

	/**
	 * A writer syncs the file content, without file metadata, and only while the status is open. A
	 * reader instead re-reads the metadata block to pick up what the writer has appended since.
	 */
	public void flush() throws MsgQueueException {
		try {
			if (lock != null) {
				if (status == MsgQueueStatus.open)
					ch.force(false);
			}
			else
				readMetaData();
		} catch (Exception e) {
			throw newException("flush", "Failed to flush with $[cause]", e);
		}
	}

	/**
	 * Exception ids are this file's id plus a suffix, so each failure point reports a distinct id.
	 */
	private @NonNull MsgQueueException newException(@NonNull String suffix,@NonNull String msg,@Nullable Throwable cause) {
		return new MsgQueueException(id.append(suffix),msg,cause);
	}

}
