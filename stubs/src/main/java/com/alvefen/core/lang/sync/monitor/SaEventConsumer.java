// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang.sync.monitor;

import com.alvefen.core.lang.sync.SyncException;

import java.time.Duration;

/** Follows the events of a source, waiting for one at or past a given value. */
public interface SaEventConsumer<T> extends AutoCloseable {
	public boolean hasEvent(T id) throws SyncException;

	/** False when the time runs out or the consumer is closed first. */
	public boolean waitForEvent(T id, Duration maxWait) throws SyncException;

	public boolean isOpen();

	@Override
	public void close();
}
