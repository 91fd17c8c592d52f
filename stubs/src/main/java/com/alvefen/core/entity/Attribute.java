// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.entity.handler.ValueRequired;
import com.alvefen.core.system.ActorContext;

import java.util.HashMap;
import java.util.Map;

/** One attribute of one entity. */
public final class Attribute<T> {
	private final AttributeType<T> attrType;
	private final Map<Object, Object> facets = new HashMap<>();
	private volatile T value;

	Attribute(AttributeType<T> attrType) {
		this.attrType = attrType;
	}

	public AttributeType<T> attrType() {
		return attrType;
	}

	/** The value; fails when it is unset. */
	public T getValue(ActorContext ctx) {
		T current = value;
		if (current == null)
			throw new IllegalStateException(attrType.name() + " has no value");
		return current;
	}

	public T tryGetValue(ActorContext ctx) {
		return value;
	}

	public void setValue(ActorContext ctx, T newValue) {
		value = newValue;
	}

	/** The value; fails when a required attribute is unset. */
	public T getValidValue(ActorContext ctx) {
		if (value == null && attrType.tryGetOrCreateFacet(ValueRequired.facetKey) != null)
			throw new IllegalStateException(attrType.name() + " is required");
		return value;
	}

	/** The value facet of the attribute type's facet under the key, made once; null when there is none. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized <VF> VF tryGetOrCreateFacet(AttributeFacetKey<?, ?, VF> key) {
		Object facet = facets.get(key);
		if (facet == null) {
			AttributeTypeFacet typeFacet = (AttributeTypeFacet) attrType.tryGetOrCreateFacet(key);
			if (typeFacet == null)
				return null;
			facet = typeFacet.toValueFacet(this);
			facets.put(key, facet);
		}
		return (VF) facet;
	}

	@Override
	public String toString() {
		return attrType.name() + "=" + value;
	}
}
