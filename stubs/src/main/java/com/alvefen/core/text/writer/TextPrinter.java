// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.writer;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.text.writer.style.ConsoleStyle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds indented lines of text; toString() gives the text. */
public class TextPrinter {
	private static final Pattern field = Pattern.compile("\\$\\[(?:#(\\d+)|\\$(\\d+)\\(sf=([^)]*)\\))\\]");
	private final StringBuilder text = new StringBuilder();
	private int indent;
	private boolean lineStart = true;

	/** A printer whose text starts with the class's simple name; the lines after it are indented. */
	public static TextPrinter forClass(Class<?> subject) {
		TextPrinter out = new TextPrinter().print(subject.getSimpleName());
		out.indent = 1;
		return out;
	}

	public TextPrinter print(Object value) {
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '\n') {
				println();
				continue;
			}
			if (lineStart) {
				text.append("  ".repeat(indent));
				lineStart = false;
			}
			text.append(c);
		}
		return this;
	}

	public TextPrinter println() {
		text.append('\n');
		lineStart = true;
		return this;
	}

	public TextPrinter println(String line) {
		return print(line).println();
	}

	/** A TextPrintable prints itself at the level; anything else prints its text. */
	public TextPrinter println(Level level, Object value) {
		if (value instanceof TextPrintable printable) {
			printable.print(ActorContext.toCommandLineContext(), this, level);
			return lineStart ? this : println();
		}
		return print(value).println();
	}

	public TextPrinter printValueLine(Object value) {
		if (!lineStart)
			println();
		return print(value).println();
	}

	public TextPrinter printKeyValueLine(String key, Object value) {
		return printValueLine(key + ": " + value);
	}

	public TextPrinter printKeyValueLine(String key, Object value, boolean shown) {
		return shown ? printKeyValueLine(key, value) : this;
	}

	/** $[#n] is the n-th argument; $[$n(sf=FORMAT)] is String.format(FORMAT, it). */
	public TextPrinter printfln(String template, Object... args) {
		Matcher m = field.matcher(template);
		StringBuilder line = new StringBuilder();
		while (m.find()) {
			String value = m.group(1) != null ? String.valueOf(args[Integer.parseInt(m.group(1)) - 1])
					: String.format(m.group(3), args[Integer.parseInt(m.group(2)) - 1]);
			m.appendReplacement(line, Matcher.quoteReplacement(value));
		}
		m.appendTail(line);
		return println(line.toString());
	}

	public TextPrinter startFormat(Indent format) {
		indent++;
		return this;
	}

	public TextPrinter endFormat() {
		indent--;
		return this;
	}

	public TextPrinter startStyle(ConsoleStyle style) {
		return this;
	}

	public TextPrinter done() {
		return this;
	}

	@Override
	public String toString() {
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == '\n')
			end--;
		return text.substring(0, end);
	}
}
