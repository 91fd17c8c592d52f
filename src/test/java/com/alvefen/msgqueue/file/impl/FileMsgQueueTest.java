/*
 * Tests the file-backed queue in a fresh temporary directory. A queue "q" is a header file q.queue
 * plus numbered data files such as q_00000001.qdata, here capped at 1 MiB each. Messages go in
 * through writers and come back as "uid:text" strings from readAll(), which opens a non-waiting
 * reader at a chosen start. The tests cover roll-over between data files, reopening, refusing
 * another queue's files and damaged bytes. They also cover read-only access from this JVM and
 * another, waiting and auto-refreshing readers, undecodable payloads, and use after close.
 */
package com.alvefen.msgqueue.file.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.MsgQueueReader;
import com.alvefen.msgqueue.MsgQueueWriter;
import com.alvefen.msgqueue.common.MsgQueueControl;
import com.alvefen.msgqueue.common.MsgQueueControlModel;
import com.alvefen.msgqueue.common.MsgQueueControlRecord;
import com.alvefen.msgqueue.common.MsgQueueStatus;
import com.alvefen.msgqueue.common.RawMsg;
import com.alvefen.msgqueue.entity.MsgEntity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileMsgQueueTest {
	private static final int oneMiB = 1 << 20;
	private final ActorContext ctx = ActorContext.toCommandLineContext();

	@TempDir
	File dir;

	private MsgEntity raw(String text) {
		return new RawMsg(ctx, ByteArray.valueOf(TextCodec.utf8, text)).toMsgEntity();
	}

	/**
	 * A RawMsg of that many zero bytes, used to fill data files by a known amount.
	 */
	private MsgEntity raw(int size) {
		return new RawMsg(ctx, ByteArray.wrap(new byte[size])).toMsgEntity();
	}

	/**
	 * Control records are shown by their control kind name, for example "created", and everything
	 * else as UTF-8 text.
	 */
	private String text(MsgEntity msg) {
		return msg.toEntity().type() == MsgQueueControlModel.type
				? new MsgQueueControlRecord(ctx, msg.toEntity()).control().name()
				: new RawMsg(ctx, msg.toEntity()).getMsgData().read(TextCodec.utf8);
	}

	/** Reads without waiting from start; each message as "uid:text". */
	private List<String> readAll(FileMsgQueue queue, MsgId start, StreamFilter filter) throws MsgQueueException {
		List<String> read = new ArrayList<>();
		// No wait duration is given, so hasNext() returns false at the end instead of blocking.
		try (MsgQueueReader reader = queue.openReader(ctx, "r1", filter, start, null, 10)) {
			while (reader.hasNext()) {
				KeyValuePair<MsgId, MsgEntity> entry = reader.nextEntry();
				read.add(entry.getKey().uniqueId() + ":" + text(entry.getValue()));
			}
		}
		return read;
	}

	@Test
	void createMakesHeaderAndFirstDataFileWithTheCreatedRecord() throws Exception {
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true)) {
			assertTrue(new File(dir, "q.queue").isFile());
			assertTrue(new File(dir, "q_00000001.qdata").isFile());
			// A new queue already holds one message, the created control record at uid 1.
			assertEquals(List.of("1:created"), readAll(queue, MsgId.head, StreamFilter.acceptAll));
			assertEquals(MsgQueueStatus.open, queue.info(ctx).status());
		}
	}

	@Test
	void writtenMessagesGetFileGroupOffsetAndLengthAndAreReadFromAnyStart() throws Exception {
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true)) {
			MsgQueueWriter writer = queue.openWriter(ctx, "w");
			MsgId one = writer.enqueue(raw("one"));
			MsgId two = writer.asyncEnqueue(raw("two")).await();
			// The created record took uid 1, so the first written message gets uid 2, in data file
			// 1.
			assertEquals(1, one.groupNo());
			assertEquals(2, one.uniqueId());
			assertEquals(3, two.uniqueId());
			// Scale acts as the stored length: "two" starts exactly where "one" ends.
			assertEquals(one.offset() + one.scale(), two.offset());
			assertEquals(two, queue.info(ctx).lastMsgId());
			assertEquals(two.estNextMsgId().offset(), queue.info(ctx).nextMsgId().offset());

			assertEquals(List.of("1:created", "2:one", "3:two"), readAll(queue, MsgId.head, StreamFilter.acceptAll));
			// Starting from one's next id skips "one", whether that id is written as its text plus
			// "+" or taken from estNextMsgId(). last starts at the newest message and tail just
			// after it, so tail reads nothing.
			assertEquals(List.of("3:two"), readAll(queue, MsgId.valueOf(one + "+"), StreamFilter.acceptAll));
			assertEquals(List.of("3:two"), readAll(queue, one.estNextMsgId(), StreamFilter.acceptAll));
			assertEquals(List.of("3:two"), readAll(queue, MsgId.last, StreamFilter.acceptAll));
			assertEquals(List.of(), readAll(queue, MsgId.tail, StreamFilter.acceptAll));
		}
	}

	@Test
	void waitingReaderWakesOnANewMessage() throws Exception {
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true);
				MsgQueueReader reader = queue.openReader(ctx, "r1", StreamFilter.acceptAll, MsgId.tail, Duration.ofSeconds(20), 10)) {
			CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(() -> {
				try {
					return reader.hasNext();
				} catch (MsgQueueException e) {
					throw new IllegalStateException(e);
				}
			});
			// The pause gives the background hasNext() time to start waiting; it must still be
			// pending before the write.
			Thread.sleep(200);
			assertFalse(waiting.isDone());
			queue.openWriter(ctx, "w").enqueue(raw("late"));
			assertTrue(waiting.get(5, TimeUnit.SECONDS));
			assertEquals("late", text(reader.next()));
		}
	}

	@Test
	void rollsOverToTheNextDataFileAndRefusesAMessageLargerThanAFile() throws Exception {
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true)) {
			MsgQueueWriter writer = queue.openWriter(ctx, "w");
			List<Long> groups = new ArrayList<>();
			// Two 400,000-byte messages (800,000 bytes) fit in a 1,048,576-byte file but a third
			// (1,200,000) does not, so the groups run 1, 1, 2, 2, 3.
			for (int i = 0; i < 3; i++)
				groups.add(writer.enqueue(raw(400_000)).groupNo());
			assertTrue(new File(dir, "q_00000002.qdata").isFile());
			// Readers that come and go on the file being written leave it to the writer.
			for (int pass = 0; pass < 2; pass++)
				assertEquals(4, readAll(queue, MsgId.head, StreamFilter.acceptAll).size());
			for (int i = 0; i < 2; i++)
				groups.add(writer.enqueue(raw(400_000)).groupNo());
			assertEquals(List.of(1L, 1L, 2L, 2L, 3L), groups);
			assertEquals(6, readAll(queue, MsgId.head, StreamFilter.acceptAll).size());
			// A 2 MiB message cannot fit in any 1 MiB file, so it is refused with msgOverflow and
			// no fourth file is left behind.
			MsgQueueException e = assertThrows(MsgQueueException.class, () -> writer.enqueue(raw(2 * oneMiB)));
			assertEquals("msgOverflow", e.toKey().shortName());
			assertFalse(new File(dir, "q_00000004.qdata").exists());
		}
		// Reopened, the queue rolls over into file 4 as if the refused message had never come.
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true)) {
			MsgQueueWriter writer = queue.openWriter(ctx, "w");
			for (int i = 0; i < 2; i++)
				writer.enqueue(raw(400_000));
			// File 3 holds one 400,000-byte message, so the first of these fits there, the second
			// starts file 4, and "last" follows it.
			assertEquals(4, writer.enqueue(raw("last")).groupNo());
			List<String> read = readAll(queue, MsgId.head, StreamFilter.acceptAll);
			// Nine entries: the created record, five messages before the refused one, two after,
			// and "last" at uid 9. So the refused message took no uid and reopening added no
			// second created record.
			assertEquals(List.of(9, "9:last"), List.of(read.size(), read.get(8)));
		}
	}

	@Test
	void reopenedForWritingGoesOnAfterARollOverAndIsOpenAgain() throws Exception {
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true)) {
			MsgQueueWriter writer = queue.openWriter(ctx, "w");
			writer.enqueue(raw(600_000));
			// 600,000 + 600,000 bytes exceeds 1 MiB, so this message opens data file 2.
			writer.enqueue(raw(600_000));
			readAll(queue, MsgId.head, StreamFilter.acceptAll);
			assertEquals(MsgQueueStatus.open, queue.status());
		}
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true)) {
			assertEquals(MsgQueueStatus.open, queue.status());
			MsgId next = queue.openWriter(ctx, "w").enqueue(raw("again"));
			// Uids 1 to 3 are taken, so the reopened writer goes on at 4, still in data file 2.
			assertEquals(4, next.uniqueId());
			assertEquals(2, next.groupNo());
			List<String> read = readAll(queue, MsgId.head, StreamFilter.acceptAll);
			assertEquals(List.of("1:created", "4:again"), List.of(read.get(0), read.get(3)));
		}
		// With the newest data file gone, it is started again under its own number.
		assertTrue(new File(dir, "q_00000002.qdata").delete());
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true)) {
			MsgId next = queue.openWriter(ctx, "w").enqueue(raw("anew"));
			// Uids 3 and 4 went with the deleted file, yet the next uid is still 5 and the file is
			// made again as group 2.
			assertEquals(List.of(5L, 2L), List.of(next.uniqueId(), next.groupNo()));
			List<String> read = readAll(queue, MsgId.head, StreamFilter.acceptAll);
			// Three entries remain: the created record, the first 600,000-byte message and "anew".
			assertEquals(List.of(3, "5:anew"), List.of(read.size(), read.get(2)));
		}
	}

	@Test
	void filesOfAnotherQueueAreRefusedEachTimeAndATornBlockFails() throws Exception {
		for (String name : List.of("q", "r"))
			new FileMsgQueue(ctx, dir, name, oneMiB, true).close();
		// s.queue copies q's header under another name, and r's first data file is overwritten
		// with q's; each open is expected to fail with badSystemKey.
		Files.copy(new File(dir, "q.queue").toPath(), new File(dir, "s.queue").toPath());
		Files.copy(new File(dir, "q_00000001.qdata").toPath(), new File(dir, "r_00000001.qdata").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A refused open lets go of the files, so the next try is refused for the same reason.
		for (String name : List.of("s", "s", "r", "r"))
			assertEquals("badSystemKey", assertThrows(MsgQueueException.class, () -> new FileMsgQueue(ctx, dir, name, oneMiB, true)).toKey().shortName());

		// A metadata block left half-written by a crash fails the open instead of hanging it.
		tear(new File(dir, "q_00000001.qdata"), 95);
		// The preemptive timeout turns a hang into a failure after 30 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			try (FileMsgQueue readOnly = new FileMsgQueue(ctx, dir, "q", false);
					MsgQueueReader reader = readOnly.openReader(ctx, "r1", StreamFilter.acceptAll, MsgId.head, null, 10)) {
				// The read-only open succeeds, but reading the damaged data block throws.
				assertThrows(MsgQueueException.class, reader::hasNext);
			}
			tear(new File(dir, "q.queue"), 123);
			// A damaged header makes the read-only open itself throw.
			assertThrows(MsgQueueException.class, () -> new FileMsgQueue(ctx, dir, "q", false));
		});
	}

	/**
	 * Flips the lowest bit of the byte at the given offset in place, leaving the file length
	 * unchanged.
	 */
	private static void tear(File file, int position) throws IOException {
		try (RandomAccessFile io = new RandomAccessFile(file, "rw")) {
			io.seek(position);
			int torn = io.read() ^ 1;
			io.seek(position);
			io.write(torn);
		}
	}

	@Test
	void readOnlyQueueReadsInAJvmThatNeverWroteItAndRefusesWriters() throws Exception {
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true)) {
			queue.openWriter(ctx, "w").enqueue(raw("one"));
		}
		try (FileMsgQueue readOnly = new FileMsgQueue(ctx, dir, "q", false)) {
			// A queue opened with false reports canWrite() false and refuses writers.
			assertFalse(readOnly.canWrite());
			assertThrows(MsgQueueException.class, () -> readOnly.openWriter(ctx, "w"));
		}
		// ReadQueueMain runs in a new JVM on the same class path, so its read-only open shares no
		// in-memory state with this one; stderr is discarded.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ReadQueueMain.class.getName(), dir.getPath(), "q")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Reading stdout to its end before waitFor keeps the child from blocking on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// Each line is uid and type name: the created control record, then the written raw
		// message.
		assertArrayEquals(new String[] { "1 samsgqueue.control", "2 samsgqueue.RawMessage" }, out.strip().split("\\R"));
	}

	@Test
	void autoRefreshedReadOnlyQueueSeesMessagesWrittenLater() throws Exception {
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true);
				FileMsgQueue readOnly = new FileMsgQueue(ctx, dir, "q", false)) {
			// Refreshes every 20 ms so this read-only instance picks up appends made through the
			// writing instance.
			readOnly.autoRefresh(Duration.ofMillis(20));
			try (MsgQueueReader reader = readOnly.openReader(ctx, "r1", StreamFilter.acceptAll, MsgId.head, Duration.ofSeconds(20), 10)) {
				assertTrue(reader.hasNext());
				assertEquals("created", text(reader.next()));
				queue.openWriter(ctx, "w").enqueue(raw("later"));
				assertTrue(reader.hasNext());
				assertEquals("later", text(reader.next()));
			}
		}
	}

	@Test
	void undecodableBytesComeBackAsRawMsgOnlyUnderAcceptAll() throws Exception {
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true)) {
			MsgQueueWriter writer = queue.openWriter(ctx, "w");
			writer.enqueue(raw("hello"));
			// These bytes are an encoded RawMsg entity, so reading decodes them as the inner
			// message "inside". The bytes "hello" do not decode as an entity, and under acceptAll
			// they come back as the plain RawMsg.
			writer.enqueue(new RawMsg(ctx, raw("inside").encode(ctx)).toMsgEntity());
			assertEquals(List.of("1:created", "2:hello", "3:inside"), readAll(queue, MsgId.head, StreamFilter.acceptAll));

			StreamFilter noControl = (op, element, before, value) -> element == MsgQueueControlModel.type
					? StreamFilterResponse.rejectMessage
					: StreamFilterResponse.acceptMessage;
			// With this filter the created record is rejected and "hello" throws MsgDecodeFailure;
			// the next hasNext() moves past it to uid 3.
			try (MsgQueueReader reader = queue.openReader(ctx, "r2", noControl, MsgId.head, null, 10)) {
				MsgQueueException e = assertThrows(MsgQueueException.class, reader::hasNext);
				assertEquals("MsgDecodeFailure", e.toKey().rootName());
				assertTrue(reader.hasNext());
				KeyValuePair<MsgId, MsgEntity> entry = reader.nextEntry();
				assertEquals(3, entry.getKey().uniqueId());
				assertEquals("inside", text(entry.getValue()));
				assertFalse(reader.hasNext());
			}
		}
	}

	@Test
	void closedQueueFailsItsReadersAndWriters() throws Exception {
		FileMsgQueue queue = new FileMsgQueue(ctx, dir, "q", oneMiB, true);
		MsgQueueWriter writer = queue.openWriter(ctx, "w");
		MsgQueueReader reader = queue.openReader(ctx, "r1", StreamFilter.acceptAll, MsgId.head, null, 10);
		assertTrue(reader.hasNext());
		reader.next();
		// After close, the open reader and writer both throw and no new reader or writer can be
		// opened; closing the reader afterwards is still allowed.
		queue.close();
		assertThrows(MsgQueueException.class, reader::hasNext);
		assertThrows(MsgQueueException.class, () -> writer.enqueue(raw("x")));
		assertThrows(MsgQueueException.class, () -> queue.openWriter(ctx, "w"));
		assertThrows(MsgQueueException.class, () -> queue.openReader(ctx, "r2", StreamFilter.acceptAll, MsgId.head, null, 1));
		reader.close();
	}
}
