// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeTypeFacet;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

/** Gives an attribute a text form: the text type its values convert to. */
public final class TextValueAttributeType extends AttributeTypeFacet<Object, Object> {
	public static final AttributeFacetKey<Object, TextValueAttributeType, Object> facetKey = new AttributeFacetKey<>(null,
			JavaType.forClass(TextValueAttributeType.class), JavaType.forClass(Object.class), null);

	private final AttributeType<Object> attrType;
	private final Type<String> textType;

	private TextValueAttributeType(AttributeType<Object> attrType, Type<String> textType) {
		this.attrType = attrType;
		this.textType = textType;
	}

	public static AttributeTypeBuilder support(Type<String> textType) {
		return (AttributeTypeBuilder.TypedAttributeTypeBuilder<Object>) attrType -> attrType
				.addFacet(new TextValueAttributeType(attrType, textType));
	}

	/** The value's text, through a conversion to the text type where one is registered. */
	public String text(ActorContext ctx, Object value) {
		if (value == null)
			return null;
		try {
			return attrType.valueType().convert(ctx, value, textType);
		} catch (IllegalArgumentException noConversion) {
			return String.valueOf(value);
		}
	}

	@Override
	public AttributeFacetKey<Object, TextValueAttributeType, Object> facetKey() {
		return facetKey;
	}

	@Override
	public Object toValueFacet(Attribute<Object> attr) {
		return null;
	}
}
