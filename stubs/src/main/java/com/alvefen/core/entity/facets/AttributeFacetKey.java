// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity.facets;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.TypeFacetKey;

import java.util.function.Function;

/** The key of an attribute type facet; a lookup by a parent key also finds the facets of its children. */
public class AttributeFacetKey<T, TF, VF> extends TypeFacetKey<AttributeType<T>, Attribute<T>, TF, VF> {
	private final TypeFacetKey<?, ?, ?, ?> parentKey;

	public AttributeFacetKey(TypeFacetKey<?, ?, ?, ?> parentKey, JavaType<TF> facetType, JavaType<VF> valueFacetType,
			Function<? super AttributeType<T>, ? extends TF> factory) {
		super(facetType, valueFacetType, factory);
		this.parentKey = parentKey;
	}

	/** True for this key and for each key it descends from. */
	public boolean isA(TypeFacetKey<?, ?, ?, ?> key) {
		return this == key || parentKey instanceof AttributeFacetKey<?, ?, ?> parent && parent.isA(key) || parentKey == key;
	}
}
