package com.alvefen.msgqueue.file.impl;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueueReader;
import com.alvefen.msgqueue.entity.MsgEntity;

import java.io.File;

/** Test helper run in its own JVM: reads queue args[1] in directory args[0] read-only and prints each message's uid and type. */
public class ReadQueueMain {
	public static void main(String[] args) throws Exception {
		ActorContext ctx = ActorContext.toCommandLineContext();
		try (FileMsgQueue queue = new FileMsgQueue(ctx, new File(args[0]), args[1], false);
				MsgQueueReader reader = queue.openReader(ctx, "reader", StreamFilter.acceptAll, MsgId.head, null, 10)) {
			while (reader.hasNext()) {
				KeyValuePair<MsgId, MsgEntity> entry = reader.nextEntry();
				System.out.println(entry.getKey().uniqueId() + " " + entry.getValue().toEntity().type().name());
			}
		}
	}
}
