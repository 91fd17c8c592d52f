// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.io;

import com.alvefen.core.lang.MultiPartName;

/** An unchecked I/O failure with a key. */
public class SaIoRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final transient MultiPartName key;

	public SaIoRuntimeException(MultiPartName key, String message, Throwable cause) {
		super(message, cause);
		this.key = key;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + key + "]: " + getMessage();
	}
}
