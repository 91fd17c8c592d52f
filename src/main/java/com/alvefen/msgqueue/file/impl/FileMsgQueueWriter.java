/*
 * Writes encoded messages to a FileMsgQueue on one dedicated non-daemon thread. Callers of enqueue
 * or asyncEnqueue add a byte array and a promise to a concurrent queue and notify a shared
 * monitor. The worker drains that queue in batches of at most 100, writes each message through
 * rawWriteMsg, flushes the header, then wakes the batch's promises. Once the worker records a
 * failure, later messages are failed with it instead of being written. doClose marks the writer
 * closed, lets the worker drain what is queued, joins it and rethrows any recorded failure.
 */
package com.alvefen.msgqueue.file.impl;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.MsgQueueWriter;
import com.alvefen.msgqueue.common.RawMsg;
import com.alvefen.msgqueue.common.RawMsgModel;
import com.alvefen.msgqueue.entity.MsgEntity;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class FileMsgQueueWriter implements MsgQueueWriter {

  /**
   * Pending messages, each paired with the promise its caller waits on; callers add to it, and
   * only the worker thread polls it.
   */
  private final @NonNull ConcurrentLinkedQueue
      <@NonNull KeyValuePair<@NonNull ByteArray,
          @NonNull FileMsgQueueWritePromise>> messages =
          new ConcurrentLinkedQueue<>();

  private final @NonNull Object monitor = new Object();
  private volatile boolean closed = false;
  private final @NonNull Thread thread;
  /**
   * Set by the worker when a batch throws; once set, each later message is failed with it rather
   * than written, and doClose rethrows it wrapped.
   */
  private volatile @Nullable MsgQueueException threadException;
  private final @NonNull Logger logger;
  private final @NonNull ActorContext ctx;
  private final @NonNull FileMsgQueue queue;
  private final @NonNull MultiPartName id;

  FileMsgQueueWriter(@NonNull ActorContext ctx,
      @NonNull FileMsgQueue queue,
      @NonNull MultiPartName id) {
    super();
    this.ctx = ctx;
    this.queue = queue;
    this.id = id;
    this.logger = Logger.valueOf(id);
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          logger.log(ctx, Level.INFO, "Running write thread");
          doWork();
        } finally {
          logger.log(ctx, Level.INFO, "Write thread complete");
        }

      }
    }, id.toString());
    // Non-daemon, so the JVM keeps running while it does; the loop in doWork exits only when
    // closed is set and the queue is empty.
    thread.setDaemon(false);
    thread.start();
  }

  @Override
  @SideEffectFree
  public @NonNull String toString() {
    return TextPrinter.forClass(getClass())
        .printValueLine(queue)
        .printKeyValueLine("closed", closed)
        .printKeyValueLine("alive", thread.isAlive())
        .printKeyValueLine("error", threadException)
        .printKeyValueLine("backlog", messages.size())
        .done().toString();
  }

  @Override
  public void close() {
  }

  private void doWork() {
    @NonNull ArrayList<@NonNull FileMsgQueueWritePromise> promises =
        new ArrayList<>(100);

    threadLoop:
    while (true) {
      try {
        synchronized (monitor) {
          // The wait sits in a loop to cope with spurious wakeups, and closed is acted on only
          // when nothing is pending, so messages queued before doClose are still processed.
          while (messages.isEmpty()) {
            if (closed) {
              break threadLoop;
            }
            monitor.wait();
          }
        }
        @Nullable
        MsgQueueException threadException = this.threadException;
        if (threadException == null) {
          // Every message in one batch is written with the same timestamp.
          long now = System.currentTimeMillis();
          int count = 0;
          @Nullable KeyValuePair<ByteArray, FileMsgQueueWritePromise> msg;
          // count++ < 100 is tested before poll, so at most 100 messages leave the queue per
          // batch: with 250 queued, the passes take 100, 100 and 50, each followed by one header
          // flush, and the wait loop is skipped while messages remain.
          while (count++ < 100 && (msg = messages.poll()) != null) {
            promises.add(msg.getValue());
            try {
              @NonNull MsgId msgId =
                  queue.rawWriteMsg(now, msg.getKey());
              // A write failure fails only this message's promise; the rest of the batch is still
              // written.
              msg.getValue().init(msgId);
            } catch (MsgQueueException e) {
              msg.getValue().init(e);
            }
          }
          queue.flushHeader();
          continue;
        }
        logger.log(ctx, Level.INFO,
            "Write thread encountered $[exception (debugString)]",
            threadException);

        // Once the thread has failed, fail every pending message
        @Nullable KeyValuePair<ByteArray, FileMsgQueueWritePromise> msg;
        while ((msg = messages.poll()) != null) {
          @NonNull KeyValuePair<ByteArray, FileMsgQueueWritePromise> message =
              CommonUtil.asNonNull(msg);
          promises.add(message.getValue());
          message.getValue().init(threadException);
        }
      } catch (Exception e) {
        logger.log(ctx, Level.INFO,
            "Write thread encountered $[exception (debugString)]", e);
        this.threadException = queue.newException("queueProcessingFailed",
            "Failed to process queue due to $[exception(debugString)]", e);
        // A message whose write threw this gets the same failure, so its waiter wakes to it.
        for (FileMsgQueueWritePromise p : promises) {
          if (p.msgId == null && p.exception == null) {
            p.init(CommonUtil.asNonNull(this.threadException));
          }
        }
        e.printStackTrace();
      } finally {
        // Threads already blocked in await are woken here, after the header flush or the failure
        // handling; every promise in the batch was added to the list before its write, so each one
        // is notified.
        for (FileMsgQueueWritePromise p : promises) {
          p.send();
        }
        // Cleared so the list can be reused for the next batch.
        promises.clear();
      }
    }
  }

  @Override
  public @NonNull MsgId enqueue(@NonNull MsgEntity value)
      throws MsgQueueException {
    // Entities of RawMsgModel type are sent as the bytes of a RawMsg built from them, not encoded
    // through encode.
    if (value.toEntity().type() == RawMsgModel.type) {
      return asyncEnqueueEncodedMessage(new RawMsg(ctx,
          value.toEntity()).getMsgData()).await();
    }
    return asyncEnqueueEncodedMessage(value.encode(ctx)).await();
  }

  @Override
  public @NonNull WritePromise asyncEnqueue(
      @NonNull MsgEntity value) throws MsgQueueException {
    if (value.toEntity().type() == RawMsgModel.type) {
      return asyncEnqueueEncodedMessage(
          new RawMsg(ctx, value.toEntity()).getMsgData());
    }
    return asyncEnqueueEncodedMessage(value.encode(ctx));
  }

  private @NonNull WritePromise asyncEnqueueEncodedMessage(
      @NonNull ByteArray msg) throws MsgQueueException {
    @NonNull FileMsgQueueWritePromise promise =
        new FileMsgQueueWritePromise();
    // The check and the add are made under the monitor. The worker checks isEmpty and closed under
    // the same monitor, so it either sees the message or has ended before the check, which then
    // fails.
    synchronized (monitor) {
      // A dead worker would never drain the queue, so enqueueing then fails just as it does after
      // close.
      if (closed || !thread.isAlive()) {
        throw queue.newException("closed",
            "Cannot enqueue as MsgQueue is closed",
            null);
      }
      messages.add(KeyValuePair.of(msg, promise));
      monitor.notifyAll();
    }
    return promise;
  }

  void doClose() throws MsgQueueException {
    // Later calls skip the join but still rethrow any recorded worker failure.
    if (!closed) {
      closed = true;
      // Setting closed and notifying under the monitor wakes a worker blocked in wait; that worker
      // exits once the queue is empty.
      synchronized (monitor) {
        closed = true;
        monitor.notifyAll();
      }
      try {
        // Returns only after the worker has written or failed every message queued before close.
        thread.join();
      } catch (InterruptedException e) {
        throw queue.newException("closeInterrupted",
            "Close request was interrupted by $[cause (debugString)]", e);
      }
    }
    @Nullable MsgQueueException threadException = this.threadException;
    if (threadException != null) {
      throw queue.newException("processingFailed",
          "Processing failed due to $[cause (debugString)]",
          threadException);
    }
  }

  /**
   * Completion handle for one message: the worker sets msgId or exception, then calls send to wake
   * any thread in await.
   */
  public final class FileMsgQueueWritePromise implements WritePromise {
    private final @NonNull Object monitor = new Object();
    private volatile @Nullable MsgQueueException exception;
    private volatile @Nullable MsgId msgId;

    private FileMsgQueueWritePromise() {
      super();
    }

    private void init(@NonNull MsgId id) {
      msgId = id;
    }

    private void init(@NonNull MsgQueueException exception) {
      this.exception = exception;
    }

    private void send() {
      synchronized (monitor) {
        monitor.notifyAll();
      }
    }

    @Override
    public @NonNull MsgId await() throws MsgQueueException {
      synchronized (monitor) {
        // The loop rechecks the two volatile fields, so a spurious wakeup waits again, and a
        // result set before the call returns without waiting.
        while (msgId == null && exception == null) {
          try {
            monitor.wait();
          } catch (InterruptedException e) {
            // Only the wait is abandoned; the message stays queued and may still be written.
            throw new MsgQueueException(id.append("interrupted"),
                "The enqueue was interrupted due to $[cause]", e);
          }
        }
      }
      // A failure takes precedence; otherwise the loop ended because msgId is set.
      if (exception != null) {
        throw CommonUtil.asNonNull(exception);
      }
      return CommonUtil.asNonNull(msgId);
    }
  }
}
