/*
 * Command-line demo that stores each word after the directory argument as a UTF-8 raw message and
 * then lists the queue, first with a file queue and then with an in-memory one. write() opens one
 * writer and enqueues the words in order. print() walks a reader from the head and prints each
 * message's unique id, full id and text. The file queue is written by one instance, closed, then
 * read by a second, read-only instance opened on the same directory and name; the heap queue is
 * written and read through the same instance.
 */
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueue;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.MsgQueueReader;
import com.alvefen.msgqueue.MsgQueueWriter;
import com.alvefen.msgqueue.common.MsgQueueControlModel;
import com.alvefen.msgqueue.common.MsgQueueControlRecord;
import com.alvefen.msgqueue.common.RawMsg;
import com.alvefen.msgqueue.entity.MsgEntity;
import com.alvefen.msgqueue.file.impl.FileMsgQueue;
import com.alvefen.msgqueue.heap.HeapMsgQueue;

import java.io.File;

/**
 * Writes each WORD to a file queue in DIR, then reads the queue back read-only; then the same with
 * an in-memory queue. Run after the build: java -cp target/classes example/QueueExample.java DIR WORD...
 */
public class QueueExample {
	public static void main(String[] args) throws Exception {
		ActorContext ctx = ActorContext.toCommandLineContext();
		File dir = new File(args[0]);
		dir.mkdirs();

		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "example", 1 << 20, true)) {
			write(ctx, queue, args);
		}
		System.out.println("File queue in " + dir + ":");
		try (FileMsgQueue queue = new FileMsgQueue(ctx, dir, "example", false)) {
			print(ctx, queue);
		}

		System.out.println("Heap queue:");
		try (HeapMsgQueue queue = new HeapMsgQueue(ctx, "example", 100)) {
			write(ctx, queue, args);
			print(ctx, queue);
		}
	}

	private static void write(ActorContext ctx, MsgQueue queue, String[] args) throws MsgQueueException {
		try (MsgQueueWriter writer = queue.openWriter(ctx, "writer")) {
			// Starts at 1 because args[0] is the directory.
			for (int i = 1; i < args.length; i++)
				writer.enqueue(new RawMsg(ctx, ByteArray.valueOf(TextCodec.utf8, args[i])).toMsgEntity());
		}
	}

	private static void print(ActorContext ctx, MsgQueue queue) throws MsgQueueException {
		try (MsgQueueReader reader = queue.openReader(ctx, "reader", StreamFilter.acceptAll, MsgId.head, null, 100)) {
			while (reader.hasNext()) {
				KeyValuePair<MsgId, MsgEntity> entry = reader.nextEntry();
				System.out.println("  " + entry.getKey().uniqueId() + " (" + entry.getKey() + ") " + text(ctx, entry.getValue()));
			}
		}
	}

	private static String text(ActorContext ctx, MsgEntity msg) {
		// Control records carry no text, so their control kind is printed in brackets; every new
		// queue holds one, the created record, at uid 1. Anything else is read as a RawMsg's UTF-8
		// bytes.
		if (msg.toEntity().type() == MsgQueueControlModel.type)
			return "[" + new MsgQueueControlRecord(ctx, msg.toEntity()).control() + "]";
		return new RawMsg(ctx, msg.toEntity()).getMsgData().read(TextCodec.utf8);
	}
}
