// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import java.time.Instant;

/**
 * Converts an attribute's value (AT) to a wrapper type (WT) and back: a value that already is of the
 * wrapper type passes through, an enum goes as its ordinal, an Instant as epoch milliseconds, and
 * anything else through the conversions registered on the types.
 */
public class AttributeWrapperType<WT, AT> {
	private final AttributeType<AT> attrType;
	private final Type<WT> wrapperType;

	public AttributeWrapperType(AttributeType<AT> attrType, Type<WT> wrapperType) {
		this.attrType = attrType;
		this.wrapperType = wrapperType;
	}

	@SuppressWarnings("unchecked")
	public WT toWrapper(ActorContext ctx, AT value) {
		if (value == null || wrapperType == attrType.valueType() || isInstance(wrapperType, value))
			return (WT) value;
		if (value instanceof Enum<?> constant)
			return (WT) number(constant.ordinal());
		if (value instanceof Instant time)
			return (WT) number(time.toEpochMilli());
		return attrType.valueType().convert(ctx, value, wrapperType);
	}

	@SuppressWarnings("unchecked")
	public AT fromWrapper(ActorContext ctx, WT value) {
		Type<AT> valueType = attrType.valueType();
		if (value == null || wrapperType == valueType || isInstance(valueType, value))
			return (AT) value;
		Class<?> valueClass = valueType instanceof JavaType<?> javaType ? javaType.javaClass() : Object.class;
		if (valueClass.isEnum())
			return (AT) valueClass.getEnumConstants()[((Number) value).intValue()];
		if (valueClass == Instant.class)
			return (AT) Instant.ofEpochMilli(((Number) value).longValue());
		return wrapperType.convert(ctx, value, valueType);
	}

	private static boolean isInstance(Type<?> type, Object value) {
		return type instanceof JavaType<?> javaType && javaType.javaClass().isInstance(value);
	}

	private Number number(long value) {
		Class<?> numberClass = ((JavaType<?>) wrapperType).javaClass();
		if (numberClass == Byte.class)
			return (byte) value;
		if (numberClass == Short.class)
			return (short) value;
		if (numberClass == Integer.class)
			return (int) value;
		return value;
	}
}
