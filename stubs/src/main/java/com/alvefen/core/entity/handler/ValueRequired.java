// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeTypeFacet;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.type.JavaType;

/** Marks an attribute as required: its getValidValue fails while it is unset. */
public final class ValueRequired extends AttributeTypeFacet<Object, Object> {
	public static final AttributeFacetKey<Object, ValueRequired, Object> facetKey = new AttributeFacetKey<>(null,
			JavaType.forClass(ValueRequired.class), JavaType.forClass(Object.class), null);

	public static final AttributeTypeBuilder support = (AttributeTypeBuilder.TypedAttributeTypeBuilder<Object>) attrType -> attrType
			.addFacet(new ValueRequired());

	private ValueRequired() {
	}

	@Override
	public AttributeFacetKey<Object, ValueRequired, Object> facetKey() {
		return facetKey;
	}

	@Override
	public Object toValueFacet(Attribute<Object> attr) {
		return null;
	}
}
