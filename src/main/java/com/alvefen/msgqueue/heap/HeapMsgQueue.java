/*
 * In-memory message queue that stores each message's encoded bytes in a sorted map keyed by MsgId,
 * guarded by the map's own monitor. A write takes the next id, stores the bytes, drops the oldest
 * entries beyond maxData, and then publishes the id through a latest-event source. A reader waits
 * or polls on its own consumer of that source, takes the first stored entry at or after its
 * position and decodes it through the stream filter. Closing at once refuses new writers, readers
 * and writes, but the status turns closed only when the last open writer closes. Construction
 * writes a "created" control record as the first message.
 */
package com.alvefen.msgqueue.heap;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.sync.SyncException;
import com.alvefen.core.lang.sync.monitor.LatestEventSource;
import com.alvefen.core.lang.sync.monitor.SaEventConsumer;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueue;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.MsgQueueInfo;
import com.alvefen.msgqueue.MsgQueueReader;
import com.alvefen.msgqueue.MsgQueueWriter;
import com.alvefen.msgqueue.common.MsgQueueControl;
import com.alvefen.msgqueue.common.MsgQueueControlRecord;
import com.alvefen.msgqueue.common.MsgQueueStatus;
import com.alvefen.msgqueue.common.RawMsg;
import com.alvefen.msgqueue.common.RawMsgModel;
import com.alvefen.msgqueue.entity.MsgEntity;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HeapMsgQueue
    implements MsgQueue,MsgQueueInfo {
    
    
    private final @NonNull HeapMsgQueueSpi spi;


    /**
     * Unlike the closed flag, this becomes closed only once close has been called and no writer is
     * still open.
     */
    private @NonNull MsgQueueStatus status = MsgQueueStatus.open;

    /**
     * Upper bound on stored entries: with maxData 2 and ids 5 and 6 stored, writing 7 leaves 6 and
     * 7. With maxData 0, each write removes its own message again, though its id is still returned
     * and published.
     */
    private final @NonNull int maxData;

    /**
     * Id the next write receives; writes advance it by one under the data lock.
     */
    private @NonNull MsgId nextMsgId;

    /**
     * Every access goes through synchronized(data).
     */
    private final @NonNull TreeMap<@NonNull MsgId,@NonNull ByteArray> data = new TreeMap<>();

    /**
     * Starts at the id built from unique id 0; each write publishes its new id here, and each
     * reader watches it through its own consumer.
     */
    private final @NonNull LatestEventSource<@NonNull MsgId> eventProducer;

    private boolean closed = false;

    /**
     * Counts writers opened and not yet closed, the constructor's control-record writer included.
     */
    private final @NonNull AtomicInteger writerCount = new AtomicInteger(0);

    private final @NonNull Instant created = Instant.now();

    @SuppressWarnings("null")
    public HeapMsgQueue(@NonNull ActorContext ctx, @NonNull String queueName, int maxData) throws MsgQueueException {
        // spi must exist before the event source, which needs its id and toMsgId. nextMsgId must
        // be set before the control record is written, so that record gets the head id. The try
        // block closes the writer again, so writerCount returns to 0.
        spi = new HeapMsgQueueSpi(ctx,queueName);
        this.maxData = maxData;
        this.nextMsgId = MsgId.head;
        this.eventProducer = new LatestEventSource<>(spi.id(),spi.toMsgId(0));
        try(MsgQueueWriter writer = openWriter(ctx, "ControlRecord")) {
            writer.enqueue(new MsgQueueControlRecord(ctx,MsgQueueControl.created).toMsgEntity());
        }
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return TextPrinter.forClass(this.getClass())
            .printValueLine(spi.id().shortName())
            .printKeyValueLine("size", data.size())
            .printKeyValueLine("nextMsg", nextMsgId)
            .printKeyValueLine("writers", writerCount.get())
            .printKeyValueLine("closed", closed)
            .done()
            .toString();
    }

    @Override public @NonNull Instant created() { return created; }

    @Override
    public @NonNull MsgQueueStatus status() { return status; }

    @Override
    public @NonNull MsgId firstMsgId() {
        // The lock is needed because TreeMap is not thread-safe; an empty queue reports the head
        // marker instead of a stored id.
        synchronized(data) {
            if (!data.isEmpty())
                return data.firstKey();
        }
        return MsgId.head;
    }

    @Override
    public @NonNull MsgId lastMsgId() {
        // An empty queue reports the tail marker.
        synchronized(data) {
            if (!data.isEmpty())
                return data.lastKey();
        }
        return MsgId.tail;
    }

    @Override
    public @NonNull MsgId nextMsgId() {
        return nextMsgId;
    }

    @Override
    public boolean canWrite() { return !closed; }

    @Override
    public boolean canRead() { return !closed; }

    @Override
    public @NonNull MsgQueueInfo info(@NonNull ActorContext ctx) {
        return this;
    }

    private void handleWriterClose() {
        // Shares the lock with close, so the step to the closed status happens exactly once.
        // Example: close while one writer is open sets only the flag; when that writer closes, the
        // count drops to 0 and the status becomes closed.
        synchronized(this) {
            if (writerCount.decrementAndGet()==0 && closed)
                status = MsgQueueStatus.closed;
        }
    }

    protected void assertOpen() throws MsgQueueException {
        // Tests the flag, not the status, so work is refused as soon as close is called, even
        // while writers remain open.
        if (closed)
            throw spi.newException("closed","This queue has been closed",null);
    }
    @Override
    public void close() throws MsgQueueException {
        synchronized(this) {
            closed = true;
            if (writerCount.get()==0)
                status = MsgQueueStatus.closed;
        }
    }

    @Override
    public @NonNull MsgQueueWriter openWriter(@NonNull ActorContext ctx, @NonNull String name) throws MsgQueueException {
        // Checked before counting, so a rejected open leaves writerCount unchanged; both under the
        // lock that close takes, so close cannot come between them.
        synchronized(this) {
            assertOpen();
            writerCount.incrementAndGet();
        }
        return new Writer(ctx,name);
    }

    /**
     * Keeps its own closed flag, so closing the same writer twice decrements writerCount only
     * once.
     */
    private class Writer implements MsgQueueWriter {

        private boolean writerClosed = false;

        private final @NonNull ActorContext ctx;
        private final @NonNull String name;

        Writer(@NonNull ActorContext ctx, @NonNull String name) {
            this.ctx = ctx;
            this.name = name;
        }

        @Override
        public @NonNull MsgId enqueue(@NonNull MsgEntity value) throws MsgQueueException {
            // A RawMsg is stored as its raw message bytes and is not encoded again; readers turn
            // such bytes back into a RawMsg when decoding fails.
            if (value.toEntity().type()==RawMsgModel.type)
                return enqueueEncodedMessage(new RawMsg(ctx,value.toEntity()).getMsgData());
            else
                return enqueueEncodedMessage(value.encode(ctx));
        }

        /**
         * The writer's flag is checked first, then the queue's. Id assignment, storing, advancing
         * and trimming all happen under one lock, so concurrent writers get distinct consecutive
         * ids. Example: with nextMsgId at unique id 7, the message is stored at 7 and nextMsgId
         * becomes 8.
         */
        private @NonNull MsgId enqueueEncodedMessage(@NonNull ByteArray msg) throws MsgQueueException {
            if (writerClosed)
                throw new MsgQueueException(spi.id().append(name),"Writer is closed",null);
            assertOpen();
            @SuppressWarnings("null") @NonNull MsgId msgId;
            synchronized(data) {
                msgId=nextMsgId;
                data.put(msgId, msg);
                nextMsgId=spi.toMsgId(msgId.uniqueId()+1);
                // Drop the oldest messages once the queue holds more than maxData entries
                while(data.size()>maxData)
                    data.remove(data.firstKey());
                data.notifyAll();
            }
            // Published after the lock is released, when the entry is already in the map, so a
            // woken reader can find it.
            eventProducer.publishEvent(msgId);
            return msgId;
        }


        @SuppressWarnings("resource")
        @Override
        public @NonNull WritePromise asyncEnqueue(@NonNull MsgEntity value) throws MsgQueueException {
            if (value.toEntity().type()==RawMsgModel.type)
                return WritePromise.valueOf(enqueueEncodedMessage(new RawMsg(ctx,value.toEntity()).getMsgData()));
            else
                return WritePromise.valueOf(enqueueEncodedMessage(value.encode(ctx)));
        }

        @Override
        public void close() {
            if (!writerClosed) {
                writerClosed=true;
                handleWriterClose();
            }
        }
    }

    @SuppressWarnings("null")
    @Override
    public @NonNull MsgQueueReader openReader(@NonNull ActorContext ctx, @NonNull String name, @NonNull StreamFilter filter,
            @NonNull MsgId startMsgId, @Nullable Duration maxWaitTime, @Positive int fetchSize)
                throws MsgQueueException {
        // The queue's open state is checked here and again on every hasNext.
        assertOpen();
        return new MsgQueueReader() {
            // Each reader gets its own consumer, named after the reader.
            final @NonNull SaEventConsumer<@NonNull MsgId> eventMonitor = eventProducer.newEventConsumer(name);

            // As the file queue's materialize does: last starts at the newest stored id, tail at the next id.
            @NonNull MsgId nextMsgId = startMsgId.equals(MsgId.last) ? lastMsgId()
                : startMsgId.equals(MsgId.tail) ? HeapMsgQueue.this.nextMsgId() : startMsgId;

            // Set by a successful hasNext and returned by nextEntry; calling nextEntry before any
            // successful hasNext fails in asNonNull.
            @Nullable KeyValuePair<MsgId, MsgEntity> nextEntry;

            boolean readerClosed = false;

            @Override
            public boolean isOpen() { return !readerClosed; }

            @Override
            public boolean hasNext() throws MsgQueueException {
                // Uses the wait time the reader was opened with.
                return hasNext(maxWaitTime);
            }

            @Override
            public boolean hasNext(@Nullable Duration maxWaitTime) throws MsgQueueException {
                if (readerClosed)
                    throw new MsgQueueException(spi.id().append(name).append("closed"),"Reader $[name] is closed",null)
                        .add("name",name);
                assertOpen();
                try {
                    while (true) {
                        if (maxWaitTime==null||maxWaitTime.isZero()) {
                            if (!eventMonitor.hasEvent(nextMsgId))
                                return false;
                        }
                        else {
                            if (!eventMonitor.waitForEvent(nextMsgId, maxWaitTime))
                                return false;
                        }
                        Map.@Nullable Entry<@NonNull MsgId,@NonNull ByteArray> match;
                        synchronized(data) {
                            match = data.ceilingEntry(nextMsgId);
                            if (match==null)
                                throw new MsgQueueException(spi.id().append(name).append("nextFailure"),"Failed fetching $[msgId]",null).add("msgId",nextMsgId.toString());

                        }
                        MsgId msgId = match.getKey();
                        // The position advances before decoding, so a message that is filtered out
                        // or fails to decode is not read again on the next call.
                        nextMsgId = spi.toMsgId(msgId.uniqueId()+1);
                        // Messages rejected by the filter are skipped
                        @Nullable MsgEntity msg;
                        try {
                            msg = MsgEntity.readMsgEntity(ctx, match.getValue(), filter);
                        } catch (MsgQueueException e) {
                            // As in the file queue, bytes that don't decode (a RawMsg is stored as its
                            // own bytes) come back as a RawMsg under acceptAll.
                            if (!e.toKey().rootName().equals("MsgDecodeFailure") || filter!=StreamFilter.acceptAll)
                                throw e;
                            msg = new RawMsg(ctx,match.getValue()).toMsgEntity();
                        }
                        if (msg==null)
                            continue;
                        nextEntry = KeyValuePair.of(msgId,msg);
                        break;
                    }
                    return true;
                }
                catch(SyncException exc) {
                    // An interrupted or failed wait from the sync layer comes back as a
                    // MsgQueueException.
                    throw new MsgQueueException(spi.id().append(name).append("waitFailure"),"Failed waiting for event due to $[cause (debugString)]",exc);
                }

            }

            @Override
            public @NonNull KeyValuePair<@NonNull MsgId,@NonNull MsgEntity> nextEntry() throws MsgQueueException {
                // Does not clear the entry, so repeated calls return the same pair until hasNext
                // finds another.
                return CommonUtil.asNonNull("nextEntry",nextEntry);
            }

            @Override
            public @NonNull MsgId estNextMsgId() { return nextMsgId; }

            @Override
            public void close() throws MsgQueueException {
                // Later hasNext calls throw, and isOpen reports false.
                readerClosed = true;
            }

        };
    }

}
