// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang;

/** An immutable key and value. */
public final class KeyValuePair<K, V> {
	private final K key;
	private final V value;

	private KeyValuePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public static <K, V> KeyValuePair<K, V> of(K key, V value) {
		return new KeyValuePair<>(key, value);
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
