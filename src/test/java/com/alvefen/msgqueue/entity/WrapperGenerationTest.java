/*
 * Generates the wrapper source for the control-record model. It checks that the source implements
 * MsgEntityNature with a toMsgEntity() that returns the entity's MsgEntity facet. It then compiles
 * the source with the system Java compiler against the test class path into a temporary directory.
 * The raw-message model is expected to produce no wrapper at all.
 */
package com.alvefen.msgqueue.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.msgqueue.common.MsgQueueControlModel;
import com.alvefen.msgqueue.common.RawMsgModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WrapperGenerationTest {

	@Test
	void beanWrapperGetsTheMessageFormAndCompiles(@TempDir Path dir) throws Exception {
		String source = WrapperClassFile.generate(MsgQueueControlModel.type);
		assertTrue(source.contains("implements MsgEntityNature"), source);
		assertTrue(source.contains("@Override\n  public @NonNull MsgEntity toMsgEntity() {\n"
				+ "    return this.entity.getOrCreateFacet(MsgEntityType.facetKey);\n"), source);

		Path file = Files.createDirectories(dir.resolve("com/alvefen/msgqueue/common")).resolve("MsgQueueControlBase.java");
		Files.writeString(file, source);
		// Exit code 0 means the compile succeeded; the test class path lets the generated code
		// resolve its imports.
		int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), "-cp",
				System.getProperty("java.class.path"), file.toString());
		assertEquals(0, result);
		assertTrue(new File(dir.toFile(), "com/alvefen/msgqueue/common/MsgQueueControlBase.class").isFile());

		assertNull(WrapperClassFile.generate(RawMsgModel.type));
	}
}
