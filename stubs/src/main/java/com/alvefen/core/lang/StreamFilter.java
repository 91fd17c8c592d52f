// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang;

/** Decides which elements of a stream are written or read; element is the entity or attribute type. */
public interface StreamFilter {
	public StreamFilterResponse filter(StreamOperation op, Object element, boolean beforeValue, Object value);

	public static final StreamFilter acceptAll = (op, element, beforeValue, value) -> StreamFilterResponse.acceptMessage;
}
