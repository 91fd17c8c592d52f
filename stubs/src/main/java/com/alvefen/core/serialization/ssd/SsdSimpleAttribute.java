// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.serialization.ssd;

import com.alvefen.core.entity.AttributeTypeBuilder;

/** The config format names the attribute by the name given: found by that key. */
public final class SsdSimpleAttribute {
	private SsdSimpleAttribute() {
	}

	public static AttributeTypeBuilder support(String name) {
		return (AttributeTypeBuilder.TypedAttributeTypeBuilder<Object>) attrType -> attrType.addKeys(name);
	}
}
