/*
 * Runs FileMsgQueueSystem.main with one queue configured through a system property and checks that
 * it prints that property's value. It then builds a configuration entity with a name and
 * directory. Converting it to the FileMsgQueueSystem type must give a value whose text names both.
 */
package com.alvefen.msgqueue.file.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.system.ActorContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FileMsgQueueSystemTest {

	@Test
	void mainPrintsTheConfiguredPropertyAndTheWrapperIsRegistered() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("Core.msgQueues.testMsgQueue", "name=q dir=/tmp/queues");
		try {
			System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
			FileMsgQueueSystem.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("Core.msgQueues.testMsgQueue");
		}
		assertEquals("name=q dir=/tmp/queues", printed.toString(StandardCharsets.UTF_8).strip());

		ActorContext ctx = ActorContext.toCommandLineContext();
		Entity entity = FileMsgQueueSystemModel.entityType.instantiate(ctx);
		entity.attribute(FileMsgQueueSystemModel.name).setValue(ctx, "q");
		entity.attribute(FileMsgQueueSystemModel.directory).setValue(ctx, new File("/tmp/queues"));
		String system = FileMsgQueueSystemModel.entityType.convert(ctx, entity, FileMsgQueueSystem.type).toString();
		assertTrue(system.contains("q") && system.contains(new File("/tmp/queues").toString()), system);
	}
}
