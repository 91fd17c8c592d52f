// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Finds types by their keys. */
public final class TypeSystem {
	public static final TypeSystem defaultTypeSystem = new TypeSystem();

	private final Map<Object, Type<?>> byKey = new ConcurrentHashMap<>();

	private TypeSystem() {
	}

	public void registerTypeKeys(Type<?> type, Object... keys) {
		for (Object key : keys) {
			Type<?> existing = byKey.putIfAbsent(key, type);
			if (existing != null && existing != type)
				throw new IllegalStateException("Key " + key + " already names " + existing);
		}
	}

	/** The type registered under the key, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Type<?>> T tryGetType(Object key) {
		return (T) byKey.get(key);
	}
}
