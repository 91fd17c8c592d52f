// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

import com.alvefen.core.system.ActorContext;

/** An attribute seen through its wrapper type. */
public class AttributeWrapper<WT, AT> {
	private final AttributeWrapperType<WT, AT> wrapperType;
	private final Attribute<AT> attr;

	public AttributeWrapper(AttributeWrapperType<WT, AT> wrapperType, Attribute<AT> attr) {
		this.wrapperType = wrapperType;
		this.attr = attr;
	}

	public WT tryGetValue(ActorContext ctx) {
		return wrapperType.toWrapper(ctx, attr.tryGetValue(ctx));
	}

	public void setValue(ActorContext ctx, WT value) {
		attr.setValue(ctx, wrapperType.fromWrapper(ctx, value));
	}

	public AttributeType<AT> attrType() {
		return attr.attrType();
	}

	public Attribute<AT> attr() {
		return attr;
	}
}
