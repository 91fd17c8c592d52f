// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity.codegen;

/** Adds to the class files generated for a type. */
public interface ClassFileGenerator {
	public interface EntityClassFileGenerator extends ClassFileGenerator {
		public void generateClassFile(ClassFileGenerationContext genCtx);
	}
}
