// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity.codegen;

import com.alvefen.core.text.writer.code.CodeGenClassFile;

import java.util.LinkedHashMap;
import java.util.Map;

/** The class files being generated for one type, by class name. */
public class ClassFileGenerationContext {
	public final Map<String, CodeGenClassFile> classFiles = new LinkedHashMap<>();
}
