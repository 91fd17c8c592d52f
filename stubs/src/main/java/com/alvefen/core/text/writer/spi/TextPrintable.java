// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.writer.spi;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;

/** Prints itself at a level of detail. */
public interface TextPrintable {
	public void print(ActorContext ctx, TextPrinter out, Level level);
}
