// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang;

/** A filter's answer: for one element, or for the whole message. */
public enum StreamFilterResponse {
	acceptElement,
	rejectElement,
	acceptMessage,
	rejectMessage;

	public boolean accept() {
		return this == acceptElement || this == acceptMessage;
	}
}
