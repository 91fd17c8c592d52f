// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

import com.alvefen.core.system.ActorContext;

/** A Java object in front of an entity. */
public class EntityWrapper {
	protected final ActorContext ctx;
	protected final Entity entity;

	public EntityWrapper(ActorContext ctx, Entity entity) {
		this.ctx = ctx;
		this.entity = entity;
	}

	/** Wraps a new entity of the type. */
	public EntityWrapper(ActorContext ctx, EntityType type) {
		this(ctx, type.instantiate(ctx));
	}

	public <T> Attribute<T> attribute(AttributeType<T> attrType) {
		return entity.attribute(attrType);
	}

	public <T> Attribute<T> getAttribute(AttributeType<T> attrType) {
		return entity.attribute(attrType);
	}

	public Entity toEntity() {
		return entity;
	}
}
