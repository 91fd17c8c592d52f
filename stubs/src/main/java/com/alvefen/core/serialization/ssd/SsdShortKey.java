// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.serialization.ssd;

import com.alvefen.core.entity.AttributeTypeBuilder;

/** The attribute is the entity's short key in the config format: found by the key SsdShortKey.class. */
public final class SsdShortKey {
	private SsdShortKey() {
	}

	public static AttributeTypeBuilder support() {
		return (AttributeTypeBuilder.TypedAttributeTypeBuilder<Object>) attrType -> attrType.addKeys(SsdShortKey.class);
	}
}
