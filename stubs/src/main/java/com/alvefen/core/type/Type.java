// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * A named type with facets and conversions. It completes itself once, the first time it is used:
 * init(), then each facet's process().
 */
public class Type<T> {
	private final MultiPartName name;
	private final Map<Object, TypeFacet<?, ?, ?>> facets = new ConcurrentHashMap<>();
	final Map<Type<?>, BiFunction<ActorContext, Object, Object>> convertersTo = new ConcurrentHashMap<>();
	final Map<Type<?>, BiFunction<ActorContext, Object, Object>> convertersFrom = new ConcurrentHashMap<>();
	private boolean completed;

	public Type(MultiPartName name) {
		this.name = name;
	}

	public MultiPartName name() {
		return name;
	}

	public void addFacet(TypeFacet<?, ?, ?> facet) {
		facets.put(facet.facetKey(), facet);
	}

	/** The facet under the key, made with the key's factory when missing. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <TF> TF getOrCreateFacet(TypeFacetKey<?, ?, TF, ?> key) {
		complete();
		Object facet = facets.get(key);
		if (facet == null) {
			java.util.function.Function factory = key.factory();
			if (factory == null)
				throw new IllegalStateException(name + " has no facet " + key);
			facet = facets.computeIfAbsent(key, k -> (TypeFacet) factory.apply(this));
		}
		return (TF) facet;
	}

	protected void init() {
	}

	protected void complete() {
		synchronized (this) {
			if (completed)
				return;
			completed = true;
			init();
			for (TypeFacet<?, ?, ?> facet : new ArrayList<>(facets.values()))
				facet.process(TypeSystem.defaultTypeSystem);
		}
	}

	/** Converts through a conversion registered on this type or on the target. */
	@SuppressWarnings("unchecked")
	public <R> R convert(ActorContext ctx, T value, Type<R> target) {
		if (target == this)
			return (R) value;
		BiFunction<ActorContext, Object, Object> converter = convertersTo.get(target);
		if (converter == null)
			converter = target.convertersFrom.get(this);
		if (converter == null)
			throw new IllegalArgumentException("No conversion from " + name + " to " + target.name);
		return (R) converter.apply(ctx, value);
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
