// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/** Web formats. */
public final class WebUtil {
	private WebUtil() {
	}

	/** RFC 1123 time, as HTTP uses it. */
	public static String toWebTime(Instant time) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(time.atOffset(ZoneOffset.UTC));
	}

	public static String toWebTime(Date time) {
		return toWebTime(time.toInstant());
	}
}
