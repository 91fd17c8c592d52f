// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

import java.util.HashMap;
import java.util.Map;

/** A value facet of an entity, holding wrappers of its attributes by their ordinal. */
public class EntityFacet {
	protected final Entity entity;
	protected final AttributeWrappers attrWrappers = new AttributeWrappers();

	public EntityFacet(Entity entity) {
		this.entity = entity;
	}

	public <T> Attribute<T> attribute(AttributeType<T> attrType) {
		return entity.attribute(attrType);
	}

	/** The wrapper set for the attribute, or null. */
	public AttributeWrapper<?, ?> attributeWrapper(AttributeType<?> attrType) {
		return attrType == null ? null : attrWrappers.get(attrType.ordinal());
	}

	public Entity toEntity() {
		return entity;
	}

	public static final class AttributeWrappers {
		private final Map<Integer, AttributeWrapper<?, ?>> byOrdinal = new HashMap<>();

		/** Sets the wrapper, keeping one already set unless replace is true. */
		public synchronized void set(int ordinal, AttributeWrapper<?, ?> wrapper, boolean replace) {
			if (replace)
				byOrdinal.put(ordinal, wrapper);
			else
				byOrdinal.putIfAbsent(ordinal, wrapper);
		}

		public synchronized AttributeWrapper<?, ?> get(int ordinal) {
			return byOrdinal.get(ordinal);
		}
	}
}
