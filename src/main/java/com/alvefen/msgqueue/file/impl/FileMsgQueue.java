package com.alvefen.msgqueue.file.impl;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.sync.monitor.LatestEventSource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueue;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.MsgQueueInfo;
import com.alvefen.msgqueue.MsgQueueWriter;
import com.alvefen.msgqueue.common.MsgQueueControl;
import com.alvefen.msgqueue.common.MsgQueueControlRecord;
import com.alvefen.msgqueue.common.MsgQueueStatus;
import com.alvefen.msgqueue.file.io.OpenMode;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * A file based msg queue. Writing is done through a {@link FileMsgQueueWriter} and reading through a
 * {@link FileMsgQueueReader}.
 */
public class FileMsgQueue
implements AutoCloseable, MsgQueue, MsgQueueInfo {
    /**
     * Upper bound on a single data file's length, 1 << 30 = 1,073,741,824 bytes (1 GiB), used when
     * no explicit length is given.
     */
    public final static @NonNull int defaultMaxDataFileLen = 1 << 30;

    protected final @NonNull FileMsgQueueSpi spi;
    private final @NonNull LatestEventSource<MsgId> eventSource;
    /** True if this queue is for writing, else false for read only. */
    private final boolean forWrite;
    /**
     * A reference to the data file that is the "current" write file. Null if not writable or once closed.
     */
    private @Nullable MsgQueueDataFile writeFile;
    /** A reference to the header file that holds meta-data for this queue. */
    private final @NonNull MsgQueueHeaderFile header;
    /**
     * The data files opened for read, keyed by file number. Data files created by the writer when rolling over are
     * added here too.
     */
    private final @NonNull Map<Long,MsgQueueDataFile> roDataFiles = new TreeMap<>();
    /** True if this queue is closed, else false; */
    private @NonNull boolean closed;
    private final @Nullable FileMsgQueueWriter writer;
    private @Nullable Thread refresher;

    /**
     * Opens the queue using the default maximum data file length.
     * @param forWrite True if this queue is for writing, else false for read only.
     */
    public FileMsgQueue(@NonNull ActorContext ctx, @NonNull File dir, @NonNull String queueName, boolean forWrite)
    throws MsgQueueException {
        this(ctx, dir, queueName, defaultMaxDataFileLen, forWrite);
    }
    /**
     * Opens the queue. When opened for writing and no header file exists yet, a new queue is created.
     * @param forWrite True if this queue is for writing, else false for read only.
     */
    public FileMsgQueue(@NonNull ActorContext ctx, @NonNull File dir, @NonNull String queueName, int maxDataFileLen, boolean forWrite)
    throws MsgQueueException {
        spi = new FileMsgQueueSpi(ctx, dir, queueName, maxDataFileLen);
        this.forWrite = forWrite;
        final @Nullable MsgQueueControlRecord controlRecord;
        if (forWrite) {
            @NonNull File qFile = spi.headerFile();
            if (!qFile.exists()) {
                controlRecord = new MsgQueueControlRecord(ctx, MsgQueueControl.created);
                @NonNull File dFile = spi.dataFile(1L);
                // A brand new queue starts with data file 1 and unique id 1, and the header takes
                // its first msg id from that file.
                writeFile = new MsgQueueDataFile(spi, dFile, 1L, 1L);
                header = new MsgQueueHeaderFile(spi, qFile, writeFile.firstMsgId());
            } else {
                controlRecord = null;
                header = new MsgQueueHeaderFile(spi, qFile, OpenMode.write);
                // A queue reopened for writing is open again.
                header.open();
                @NonNull File dFile = spi.dataFile(header.lastMsgId().groupNo());
                // When the header exists but the data file for the last msg group does not, a new
                // data file is started that continues from the header's next unique id.
                // A data file that fails to open lets go of the header too.
                try {
                    if (!dFile.exists()) {
                        writeFile = new MsgQueueDataFile(spi, dFile, header.lastMsgId().groupNo(), header.nextMsgId().uniqueId());
                    } else {
                        writeFile = new MsgQueueDataFile(spi, dFile, header.lastMsgId().groupNo(), OpenMode.write);
                    }
                } catch (MsgQueueException e) {
                    header.close();
                    throw e;
                }
            }
        } else {
            controlRecord = null;
            @NonNull File qFile = spi.headerFile();
            header = new MsgQueueHeaderFile(spi, qFile, OpenMode.readOnly);
        }
        // Consumers start from the current tail of the queue as recorded in the header.
        this.eventSource = new LatestEventSource<>(spi.id().append("events"), header.lastMsgId());
        if (forWrite) {
            this.writer = new FileMsgQueueWriter(spi.ctx(), this, spi.id().append("writer"));
            // Only a newly created queue gets a "created" control record, handed to the writer
            // once it exists.
            if (controlRecord != null) {
                writer.enqueue(controlRecord.toMsgEntity());
            }
        } else {
            this.writer = null;
        }
    }

    LatestEventSource<MsgId>.LatestEventConsumer newEventConsumer(@NonNull String name) {
        return eventSource.newEventConsumer(name);
    }


    /** Materializes the supplied msgId using the header. */
    protected @NonNull MsgId materialize(@NonNull MsgId msgId) throws MsgQueueException {
        return header.materialize(msgId);
    }

    @Override
    public @NonNull Instant created() {
        return header.created();
    }

    @Override
    public @NonNull MsgQueueStatus status() {
        return header.status();
    }

    @Override
    public @NonNull MsgId firstMsgId() {
        return header.firstMsgId();
    }

    @Override
    public @NonNull MsgId lastMsgId() {
        return header.lastMsgId();
    }

    @Override
    public @NonNull MsgId nextMsgId() {
        return header.nextMsgId();
    }

    @Override
    public boolean canWrite() {
        // A queue opened for writing can also be read while open.
        return !closed && forWrite;
    }

    @Override
    public boolean canRead() {
        return !closed;
    }

    @Override
    public @NonNull MsgQueueInfo info(@NonNull ActorContext ctx) {
        // The queue is its own info; the context is not used.
        return this;
    }

    @Override
    public @NonNull @SideEffectFree String toString() {
        return TextPrinter.forClass(getClass())
            .printKeyValueLine("writable", forWrite)
            .printValueLine(header)
            .done()
            .toString();
    }

    /**
     * Open a reader for the supplied file number, reusing an already opened data file where possible.
     * @throws NoSuchElementException If the file number is beyond the group of the next msg id.
     */
    @NonNull KeyValuePair<MsgQueueDataFile, MsgQueueDataReader> openDataReader(@NonNull String name, @NonNull Long fileNo) throws MsgQueueException {
        // An equal group number is allowed because the next msg id's file may be the current write
        // file. Anything beyond cannot exist yet.
        if (fileNo > header.nextMsgId().groupNo()) {
            throw new NoSuchElementException("DataFile[" + fileNo + "]");
        }
        // Serialises with rollover in rawWriteMsg, so each file number maps to at most one open
        // MsgQueueDataFile.
        synchronized(roDataFiles) {
            final @Nullable MsgQueueDataFile existingDf = roDataFiles.get(fileNo);
            if (existingDf != null) {
                return KeyValuePair.of(existingDf, existingDf.openReader(name));
            }
            final @NonNull File dFile = spi.dataFile(fileNo);
            final @NonNull MsgQueueDataFile newDataFile = new MsgQueueDataFile(spi, dFile, fileNo, OpenMode.readOnly);
            roDataFiles.put(fileNo, newDataFile);
            return KeyValuePair.of(newDataFile,newDataFile.openReader(name));
        }
    }


    /**
     * Write an entry to the current data file, moving on to a new data file if the message does not fit.
     */
    protected @NonNull MsgId rawWriteMsg(long ts, @NonNull ByteArray msg)
    throws MsgQueueException {
        // Only checked when assertions are enabled; a read-only queue has no write file and fails
        // in asNonNull.
        assert forWrite;
        @NonNull MsgQueueDataFile writeFile = CommonUtil.asNonNull(this.writeFile);
        if (!writeFile.willFit(msg)) {
            // A message that would not fit even an empty data file (willFit's rule at offset 0) is
            // refused before the next data file is started, so nothing changes for it.
            if (MsgQueueDataFile.msgPosition+MsgQueueDataFile.msgOverhead+msg.size() >= spi.maxDataFileLen()) {
                throw spi.newException("msgOverflow", "Cannot write message of length $[len] as it is too large")
                    .add("len", msg.size())
                    ;
            }
            synchronized(roDataFiles) {
                // The next data file number is one past the group of the last written msg id, e.g.
                // last msg in group 3 rolls over to file 4.
                final long fileNo = header.lastMsgId().groupNo()+1;
                // A file already registered under the new number would be shadowed by this one, so
                // the write fails instead.
                if (roDataFiles.containsKey(fileNo)) {
                    throw spi.newException("writeFailure", "New data file $[fileNo] already exists!")
                        .add("fileNo", fileNo)
                        ;
                }
                final @NonNull File dFile = spi.dataFile(fileNo);
                final var newFile = new MsgQueueDataFile(spi, dFile, fileNo, header.nextMsgId().uniqueId());
                // The new file gets its writer and is registered before the old file is marked
                // complete and its writer closed. Registering under the same lock as
                // openDataReader means a reader of this number reuses this instance rather than
                // opening a second one.
                newFile.openWriter("Writer");
                roDataFiles.put(fileNo, newFile);
                writeFile.setStatus(MsgQueueStatus.complete);
                writeFile.closeWriter("Writer");
                writeFile = newFile;
                this.writeFile = newFile;
            }
        }
        final MsgId msgId = writeFile.writeMsg(ts, msg);
        // The header is updated and the event published only after the data is written, so
        // consumers are never told of an id that is not yet in a data file.
        header.update(ts, msgId, msgId.estNextMsgId());
        eventSource.publishEvent(msgId);
        return msgId;
    }

    @Override
    public void close() throws MsgQueueException {
        if (!closed) {
            // Setting closed under the monitor and notifying wakes the refresher from its timed
            // wait, so close does not sit out a full refresh period.
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            // The refresher is joined before the header is closed so that its flushHeader cannot
            // run against a closed header.
            if (refresher != null) {
                try {
                    refresher.join();
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            @Nullable FileMsgQueueWriter writer = this.writer;
            if (writer != null) {
                // The queue writer is shut down before the data file writer and header it may
                // write through are closed.
                writer.doClose();
            }
            if (forWrite) {
                final @Nullable MsgQueueDataFile writeFile = this.writeFile;
                if (writeFile != null) {
                    writeFile.closeWriter("Writer");
                    this.writeFile = null;
                }
            }
            // The queue's own hold on the data files it opened for readers or by a roll-over goes
            // too, so a data file's channel and write lock are released once nothing else uses it.
            synchronized(roDataFiles) {
                for (MsgQueueDataFile dataFile : roDataFiles.values())
                    dataFile.closeReader("Queue");
            }
            header.close();
            eventSource.close();
        }
    }

    public void autoRefresh(@NonNull Duration refreshPeriod) {
        synchronized(this) {
            // Auto refresh applies only to open read-only queues, and at most one refresher thread
            // is ever started.
            if (closed || forWrite || refresher != null) {
                return;
            }
            final @NonNull Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception ends the refresh loop after being printed; it is not
                        // restarted.
                        while (!closed) {
                            flushHeader();
                            if (!closed) {
                                synchronized(FileMsgQueue.this) {
                                    FileMsgQueue.this.wait(refreshPeriod.toMillis());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            this.refresher = new Thread(r);
            refresher.start();
        }
    }


    protected void flushHeader() throws MsgQueueException {
        // The data file is flushed before the header so the header's last msg id does not point
        // past unflushed data. A read-only queue instead re-reads the header from disk.
        if (forWrite) {
            final @Nullable MsgQueueDataFile writeFile = this.writeFile;
            if (writeFile != null) {
                writeFile.flush();
            }
            header.flush();
        } else {
            header.refresh();
        }
        // Publishes the latest id even if unchanged, so consumers of a read-only queue learn of
        // messages written by another process.
        eventSource.publishEvent(header.lastMsgId());
    }

    @Override
    public @NonNull MsgQueueWriter openWriter(@NonNull ActorContext ctx, @NonNull String name)
    throws MsgQueueException {
        // Every caller shares the single writer, whatever context or name is given. Fails if
        // closed or opened read-only.
        return writer();
    }

    /**
     * Call this any where needed to fail fast if close has been called.
     * @throws MsgQueueException If this instance has been closed.
     */
    protected void assertOpen() throws MsgQueueException {
        if (closed) {
            throw spi.newException("closed", "This queue has been closed", null);
        }
    }

    private @NonNull FileMsgQueueWriter writer() throws MsgQueueException {
        assertOpen();
        if (writer != null) {
            return writer;
        }
        throw spi.newException("noOpenForWriting", "No writer exists for this queue", null);
    }

    @Override
    public @NonNull FileMsgQueueReader openReader(@NonNull ActorContext ctx, @NonNull String name, @NonNull StreamFilter filter, @NonNull MsgId nextMsgId, @Nullable Duration maxWaitTime, int fetchSize)
    throws MsgQueueException {
        assertOpen();
        return new FileMsgQueueReader(ctx, this, name, filter, nextMsgId, maxWaitTime, fetchSize);
    }

    protected final @NonNull MsgQueueException newException(@NonNull String suffix, @NonNull String msg, @Nullable Throwable cause) {
        return spi.newException(suffix, msg, cause);
    }
}
