// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.log;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Logs through java.util.logging; each $[...] of the template takes the next argument. */
public final class Logger {
	private static final Pattern field = Pattern.compile("\\$\\[[^\\]]*\\]");
	private final java.util.logging.Logger logger;

	private Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger valueOf(MultiPartName name) {
		return new Logger(name.toString());
	}

	public void log(ActorContext ctx, Level level, String template, Object... args) {
		java.util.logging.Level julLevel = switch (level) {
			case DETAIL -> java.util.logging.Level.FINER;
			case DEBUG -> java.util.logging.Level.FINE;
			case LOG -> java.util.logging.Level.CONFIG;
			case INFO -> java.util.logging.Level.INFO;
		};
		if (!logger.isLoggable(julLevel))
			return;
		Matcher m = field.matcher(template);
		StringBuilder out = new StringBuilder();
		int next = 0;
		while (m.find())
			m.appendReplacement(out, Matcher.quoteReplacement(next < args.length ? String.valueOf(args[next++]) : m.group()));
		m.appendTail(out);
		logger.log(julLevel, out.toString());
	}
}
