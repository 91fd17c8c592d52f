// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

/** Adds facets and keys to an entity type while it completes. */
public interface EntityTypeBuilder {
	public void build(EntityType entityType);
}
