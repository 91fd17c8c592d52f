/*
 * Tests the in-memory queue. A new queue starts with its created record at uid 1, and written
 * messages get consecutive uids and come back in order. Readers wait for new messages, and head,
 * last and tail decide where reading starts. A size limit trims the oldest messages. After close
 * the queue refuses new work but reports closed only once its open writers are closed.
 */
package com.alvefen.msgqueue.heap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.MsgQueueInfo;
import com.alvefen.msgqueue.MsgQueueReader;
import com.alvefen.msgqueue.MsgQueueWriter;
import com.alvefen.msgqueue.common.MsgQueueControl;
import com.alvefen.msgqueue.common.MsgQueueControlModel;
import com.alvefen.msgqueue.common.MsgQueueControlRecord;
import com.alvefen.msgqueue.common.MsgQueueStatus;
import com.alvefen.msgqueue.common.RawMsg;
import com.alvefen.msgqueue.entity.MsgEntity;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HeapMsgQueueTest {
	private final ActorContext ctx = ActorContext.toCommandLineContext();

	private static RawMsg raw(ActorContext ctx, String text) {
		return new RawMsg(ctx, ByteArray.valueOf(TextCodec.utf8, text));
	}

	@Test
	void newQueueHoldsItsCreatedRecordAtUidOne() throws Exception {
		// The last argument bounds how many messages are kept, as the trimming test with 3 shows.
		HeapMsgQueue queue = new HeapMsgQueue(ctx, "q", 10);
		MsgQueueInfo info = queue.info(ctx);
		assertEquals(1, info.firstMsgId().uniqueId());
		assertEquals(1, info.lastMsgId().uniqueId());
		// Only the created record is present, so first and last are uid 1 and the next to be
		// written is uid 2.
		assertEquals(2, info.nextMsgId().uniqueId());
		assertEquals(MsgQueueStatus.open, info.status());
		assertTrue(info.canRead() && info.canWrite());
		try (MsgQueueReader reader = queue.openReader(ctx, "r", StreamFilter.acceptAll, MsgId.head, null, 10)) {
			assertTrue(reader.hasNext());
			KeyValuePair<MsgId, MsgEntity> entry = reader.nextEntry();
			// The entry for uid 1 compares equal to the head sentinel.
			assertEquals(MsgId.head, entry.getKey());
			assertEquals(MsgQueueControl.created, new MsgQueueControlRecord(ctx, entry.getValue().toEntity()).control());
		}
	}

	@Test
	void writtenMessagesAreReadInOrderWithTheirIds() throws Exception {
		HeapMsgQueue queue = new HeapMsgQueue(ctx, "q", 10);
		MsgQueueControlRecord record = new MsgQueueControlRecord(ctx).setup(MsgQueueControl.complete, 99L);
		try (MsgQueueWriter writer = queue.openWriter(ctx, "w")) {
			// Uids go on from the created record: 2 for the raw message, then 3 for the control
			// record sent through asyncEnqueue.
			assertEquals(2, writer.enqueue(raw(ctx, "one").toMsgEntity()).uniqueId());
			assertEquals(3, writer.asyncEnqueue(record.toMsgEntity()).await().uniqueId());
		}
		// Starting at uid 2 skips the created record; the zero wait lets hasNext() answer at once
		// after the last message.
		try (MsgQueueReader reader = queue.openReader(ctx, "r", StreamFilter.acceptAll, new MsgId(2, 0, 0, 0), Duration.ZERO, 10)) {
			assertTrue(reader.hasNext());
			KeyValuePair<MsgId, MsgEntity> first = reader.nextEntry();
			assertEquals(2, first.getKey().uniqueId());
			assertEquals(raw(ctx, "one"), new RawMsg(ctx, first.getValue().toEntity()));
			assertTrue(reader.hasNext());
			assertEquals(record, new MsgQueueControlRecord(ctx, reader.next().toEntity()));
			assertFalse(reader.hasNext());
		}
	}

	@Test
	void waitingReaderWakesWhenAMessageIsWritten() throws Exception {
		HeapMsgQueue queue = new HeapMsgQueue(ctx, "q", 10);
		// Starting at the next id, the reader has nothing yet, so with a 20-second wait hasNext()
		// blocks until the writer below enqueues.
		try (MsgQueueReader reader = queue.openReader(ctx, "r", StreamFilter.acceptAll, queue.info(ctx).nextMsgId(),
				Duration.ofSeconds(20), 10)) {
			CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(() -> {
				try {
					return reader.hasNext();
				} catch (MsgQueueException e) {
					throw new IllegalStateException(e);
				}
			});
			// The pause lets hasNext() start waiting; the future must still be pending before the
			// write.
			Thread.sleep(200);
			assertFalse(waiting.isDone());
			try (MsgQueueWriter writer = queue.openWriter(ctx, "w")) {
				writer.enqueue(raw(ctx, "late").toMsgEntity());
			}
			assertTrue(waiting.get(10, TimeUnit.SECONDS));
			assertEquals(raw(ctx, "late"), new RawMsg(ctx, reader.next().toEntity()));
		}
	}

	@Test
	void readersFromLastAndTailStartAtTheNewestAndTheNextMessage() throws Exception {
		HeapMsgQueue queue = new HeapMsgQueue(ctx, "q", 10);
		try (MsgQueueWriter writer = queue.openWriter(ctx, "w");
				MsgQueueReader fromLast = queue.openReader(ctx, "l", StreamFilter.acceptAll, MsgId.valueOf("last"), Duration.ofSeconds(5), 10)) {
			writer.enqueue(raw(ctx, "old").toMsgEntity());
			// Opened after "old" was written, so this reader sees only "new".
			try (MsgQueueReader fromTail = queue.openReader(ctx, "t", StreamFilter.acceptAll, MsgId.tail, Duration.ofSeconds(5), 10)) {
				writer.enqueue(raw(ctx, "new").toMsgEntity());
				assertTrue(fromTail.hasNext());
				assertEquals(raw(ctx, "new"), new RawMsg(ctx, fromTail.next().toEntity()));
				// A zero duration makes hasNext() return at once instead of waiting the reader's 5
				// seconds.
				assertFalse(fromTail.hasNext(Duration.ZERO));
			}
			assertTrue(fromLast.hasNext());
			assertEquals(MsgQueueControl.created, new MsgQueueControlRecord(ctx, fromLast.next().toEntity()).control());
			assertTrue(fromLast.hasNext());
			assertEquals(raw(ctx, "old"), new RawMsg(ctx, fromLast.next().toEntity()));
		}
	}

	@Test
	void filterSkipsOneMessageTypeAndOnlyTheNewestAreKept() throws Exception {
		// With 3 kept, the created record plus three writes makes four messages, so the oldest,
		// uid 1, is dropped.
		HeapMsgQueue queue = new HeapMsgQueue(ctx, "q", 3);
		try (MsgQueueWriter writer = queue.openWriter(ctx, "w")) {
			// A RawMsg is stored as its bytes: these hold encoded RawMsg entities, which a filter can decode.
			for (String text : new String[] { "a", "b" })
				writer.enqueue(new RawMsg(ctx, raw(ctx, text).toMsgEntity().encode(ctx)).toMsgEntity());
			writer.enqueue(new MsgQueueControlRecord(ctx, MsgQueueControl.complete).toMsgEntity());
		}
		// uid 1 (created) is trimmed: the oldest kept is "a" at uid 2.
		assertEquals(2, queue.info(ctx).firstMsgId().uniqueId());
		// Rejects the control type, so the complete record at uid 4 is skipped and the reader ends
		// after "b".
		StreamFilter noControl = (op, element, before, value) -> element == MsgQueueControlModel.type
				? StreamFilterResponse.rejectMessage
				: StreamFilterResponse.acceptMessage;
		try (MsgQueueReader reader = queue.openReader(ctx, "r", noControl, MsgId.head, null, 10)) {
			assertTrue(reader.hasNext());
			assertEquals(2, reader.nextEntry().getKey().uniqueId());
			assertTrue(reader.hasNext());
			assertEquals(raw(ctx, "b"), new RawMsg(ctx, reader.next().toEntity()));
			assertFalse(reader.hasNext());
		}
	}

	@Test
	void closedQueueRefusesReadersAndWritersAndClosesAfterItsLastWriter() throws Exception {
		HeapMsgQueue queue = new HeapMsgQueue(ctx, "q", 10);
		MsgQueueWriter writer = queue.openWriter(ctx, "w");
		MsgQueueReader reader = queue.openReader(ctx, "r", StreamFilter.acceptAll, MsgId.head, null, 10);
		// close() with a writer still open leaves the status open but refuses all further use.
		queue.close();
		assertEquals(MsgQueueStatus.open, queue.status());
		assertThrows(MsgQueueException.class, () -> writer.enqueue(raw(ctx, "x").toMsgEntity()));
		assertThrows(MsgQueueException.class, reader::hasNext);
		assertThrows(MsgQueueException.class, () -> queue.openWriter(ctx, "w2"));
		assertThrows(MsgQueueException.class, () -> queue.openReader(ctx, "r2", StreamFilter.acceptAll, MsgId.head, null, 1));
		// Closing the last open writer completes the close: status becomes closed and the queue no
		// longer accepts writes.
		writer.close();
		assertEquals(MsgQueueStatus.closed, queue.status());
		assertFalse(queue.info(ctx).canWrite());
	}

	@Test
	void writerClosedTwiceCountsOnce() throws Exception {
		HeapMsgQueue queue = new HeapMsgQueue(ctx, "q", 10);
		MsgQueueWriter first = queue.openWriter(ctx, "w1");
		MsgQueueWriter second = queue.openWriter(ctx, "w2");
		queue.close();
		// A second close of the same writer is not counted, so the queue stays open until the
		// other writer closes.
		first.close();
		first.close();
		assertEquals(MsgQueueStatus.open, queue.status());
		second.close();
		assertEquals(MsgQueueStatus.closed, queue.status());
	}
}
