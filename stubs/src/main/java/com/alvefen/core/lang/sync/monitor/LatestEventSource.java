// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang.sync.monitor;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.SyncException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Holds the latest value published and wakes the consumers that wait for it. */
public class LatestEventSource<T extends Comparable<? super T>> implements AutoCloseable {
	private final MultiPartName name;
	private final List<LatestEventConsumer> consumers = new ArrayList<>();
	private T latest;
	private boolean closed;

	public LatestEventSource(MultiPartName name, T initial) {
		this.name = name;
		this.latest = initial;
	}

	public synchronized void publishEvent(T event) {
		latest = event;
		notifyAll();
	}

	public synchronized LatestEventConsumer newEventConsumer(String consumerName) {
		LatestEventConsumer consumer = new LatestEventConsumer(consumerName);
		if (closed)
			consumer.open = false;
		else
			consumers.add(consumer);
		return consumer;
	}

	@Override
	public synchronized void close() {
		closed = true;
		for (LatestEventConsumer consumer : consumers)
			consumer.open = false;
		consumers.clear();
		notifyAll();
	}

	@Override
	public String toString() {
		return "LatestEventSource[" + name + "]";
	}

	public class LatestEventConsumer implements SaEventConsumer<T> {
		private final String consumerName;
		private boolean open = true;

		private LatestEventConsumer(String consumerName) {
			this.consumerName = consumerName;
		}

		@Override
		public boolean hasEvent(T id) throws SyncException {
			if (Thread.currentThread().isInterrupted())
				throw new SyncException(consumerName + " was interrupted", null);
			synchronized (LatestEventSource.this) {
				return latest.compareTo(id) >= 0;
			}
		}

		@Override
		public boolean waitForEvent(T id, Duration maxWait) throws SyncException {
			long end = System.nanoTime() + maxWait.toNanos();
			synchronized (LatestEventSource.this) {
				try {
					while (open && latest.compareTo(id) < 0) {
						long left = end - System.nanoTime();
						if (left <= 0)
							return false;
						LatestEventSource.this.wait(Math.max(1, left / 1_000_000));
					}
				} catch (InterruptedException e) {
					throw new SyncException(consumerName + " was interrupted", e);
				}
				return open;
			}
		}

		@Override
		public boolean isOpen() {
			synchronized (LatestEventSource.this) {
				return open;
			}
		}

		@Override
		public void close() {
			synchronized (LatestEventSource.this) {
				open = false;
				consumers.remove(this);
				LatestEventSource.this.notifyAll();
			}
		}
	}
}
