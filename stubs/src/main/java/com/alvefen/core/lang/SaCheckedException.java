// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang;

import com.alvefen.core.type.typedkey.TypedValueKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A checked exception with a key and a message template: $[name] is filled from the values added,
 * $[cause] and $[exception] from the cause.
 */
public class SaCheckedException extends Exception {
	private static final long serialVersionUID = 1L;
	private static final Pattern field = Pattern.compile("\\$\\[\\s*([^\\]\\s(]+)\\s*(\\([^)]*\\))?\\s*\\]");

	private final MultiPartName key;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public SaCheckedException(MultiPartName key, String message, Throwable cause) {
		super(message, cause);
		this.key = key;
	}

	public SaCheckedException add(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public <T> SaCheckedException add(TypedValueKey<String, T> name, T value) {
		return add(name.valueKey(), value);
	}

	public MultiPartName toKey() {
		return key;
	}

	@Override
	public String getMessage() {
		String template = super.getMessage() == null ? "" : super.getMessage();
		Matcher m = field.matcher(template);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String name = m.group(1);
			String text;
			if (values.containsKey(name))
				text = String.valueOf(values.get(name));
			else if ((name.equals("cause") || name.equals("exception")) && getCause() != null)
				text = getCause().toString();
			else
				text = m.group();
			m.appendReplacement(out, Matcher.quoteReplacement(text));
		}
		m.appendTail(out);
		return out.toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + key + "]: " + getMessage();
	}
}
