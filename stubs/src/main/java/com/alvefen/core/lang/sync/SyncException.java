// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang.sync;

/** A wait that was interrupted. */
public class SyncException extends Exception {
	private static final long serialVersionUID = 1L;

	public SyncException(String message, Throwable cause) {
		super(message, cause);
	}
}
