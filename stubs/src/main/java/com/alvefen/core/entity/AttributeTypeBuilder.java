// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

/** Adds facets and keys to an attribute type; each one is a TypedAttributeTypeBuilder. */
public interface AttributeTypeBuilder {
	public interface TypedAttributeTypeBuilder<T> extends AttributeTypeBuilder {
		public void build(AttributeType<T> attrType);
	}
}
