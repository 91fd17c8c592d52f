// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

import com.alvefen.core.type.TypeFacet;
import com.alvefen.core.type.TypeFacetKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An instance of an entity type: one Attribute for each of its attribute types. */
public final class Entity {
	private final EntityType type;
	private final Attribute<?>[] attributes;
	private final Map<Object, Object> facets = new HashMap<>();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	Entity(EntityType type, List<AttributeType<?>> attrTypes) {
		this.type = type;
		attributes = new Attribute<?>[attrTypes.size()];
		for (AttributeType<?> attrType : attrTypes)
			attributes[attrType.ordinal()] = new Attribute(attrType);
	}

	public EntityType type() {
		return type;
	}

	@SuppressWarnings("unchecked")
	public <T> Attribute<T> attribute(AttributeType<T> attrType) {
		if (attrType.entityType() != type)
			throw new IllegalArgumentException(attrType + " is not an attribute of " + type);
		return (Attribute<T>) attributes[attrType.ordinal()];
	}

	/** True when any attribute has a value. */
	public boolean hasNonInitialValue() {
		for (Attribute<?> attr : attributes)
			if (attr.tryGetValue(null) != null)
				return true;
		return false;
	}

	/** The value facet of the type facet under the key, made once for this entity. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized <VF> VF getOrCreateFacet(TypeFacetKey<?, ?, ?, VF> key) {
		Object facet = facets.get(key);
		if (facet == null) {
			facet = ((TypeFacet) type.getOrCreateFacet(key)).toValueFacet(this);
			facets.put(key, facet);
		}
		return (VF) facet;
	}

	@Override
	public String toString() {
		return "Entity[" + type + "]";
	}
}
