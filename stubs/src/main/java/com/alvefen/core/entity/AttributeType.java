// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.Type;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

/** One attribute of an entity type: its name, value type, place, facets and keys. */
public final class AttributeType<T> {
	private final EntityType entityType;
	private final String name;
	private final Type<T> valueType;
	private final int ordinal;
	private final List<AttributeTypeFacet<?, ?>> facets = new CopyOnWriteArrayList<>();
	private final Set<Object> keys = new CopyOnWriteArraySet<>();

	AttributeType(EntityType entityType, String name, Type<T> valueType, int ordinal) {
		this.entityType = entityType;
		this.name = name;
		this.valueType = valueType;
		this.ordinal = ordinal;
	}

	@SuppressWarnings("unchecked")
	public AttributeType<T> include(AttributeTypeBuilder builder) {
		((AttributeTypeBuilder.TypedAttributeTypeBuilder<T>) builder).build(this);
		return this;
	}

	public void addFacet(AttributeTypeFacet<?, ?> facet) {
		facets.add(facet);
	}

	/** Keys that getAttributeByKey finds this attribute by. */
	public void addKeys(Object... added) {
		keys.addAll(List.of(added));
	}

	boolean hasKey(Object key) {
		return keys.contains(key);
	}

	/** The facet whose key is this key or descends from it, made with the key's factory when there is one. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <TF> TF tryGetOrCreateFacet(AttributeFacetKey<?, TF, ?> key) {
		for (AttributeTypeFacet<?, ?> facet : facets)
			if (facet.facetKey().isA(key))
				return (TF) facet;
		Function factory = key.factory();
		if (factory == null)
			return null;
		TF facet = (TF) factory.apply(this);
		addFacet((AttributeTypeFacet<?, ?>) facet);
		return facet;
	}

	public Type<T> valueType() {
		return valueType;
	}

	public int ordinal() {
		return ordinal;
	}

	public MultiPartName name() {
		return entityType.name().append(name);
	}

	public EntityType entityType() {
		return entityType;
	}

	@Override
	public String toString() {
		return "AttributeType[" + name() + "]";
	}
}
