// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;

import java.util.function.BiFunction;

/** The type of a wrapper class of an entity type; entities of that type convert to it. */
public final class EntityWrapperType<W> extends JavaType<W> {
	private EntityWrapperType(Class<W> wrapperClass) {
		super(wrapperClass);
	}

	public static <W> Builder<W> builder(Class<W> wrapperClass, EntityType entityType, BiFunction<ActorContext, Entity, W> wrap) {
		return new Builder<>(wrapperClass, entityType, wrap);
	}

	public static final class Builder<W> {
		private final Class<W> wrapperClass;
		private final EntityType entityType;
		private final BiFunction<ActorContext, Entity, W> wrap;

		private Builder(Class<W> wrapperClass, EntityType entityType, BiFunction<ActorContext, Entity, W> wrap) {
			this.wrapperClass = wrapperClass;
			this.entityType = entityType;
			this.wrap = wrap;
		}

		public EntityWrapperType<W> register() {
			EntityWrapperType<W> type = new EntityWrapperType<>(wrapperClass);
			type.convertsFrom(entityType, wrap);
			return type;
		}
	}
}
