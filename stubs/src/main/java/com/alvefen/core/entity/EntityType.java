// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.Version;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The type of entities. Subclasses declare attributes as instance fields; init() and the facets'
 * process() run once, the first time the type is used.
 */
public class EntityType extends Type<Entity> {
	private final List<AttributeType<?>> attributes = new CopyOnWriteArrayList<>();

	protected EntityType(MultiPartName name) {
		super(name);
	}

	public EntityType include(EntityTypeBuilder builder) {
		builder.build(this);
		return this;
	}

	public <T> AttributeType<T> addAttribute(String name, Type<T> valueType) {
		synchronized (attributes) {
			AttributeType<T> attrType = new AttributeType<>(this, name, valueType, attributes.size());
			attributes.add(attrType);
			return attrType;
		}
	}

	/** The attributes in declaration order. */
	public List<AttributeType<?>> attributes() {
		complete();
		return Collections.unmodifiableList(attributes);
	}

	/** The attribute found by the key, or null. */
	public AttributeType<?> getAttributeByKey(Object key) {
		complete();
		for (AttributeType<?> attrType : attributes)
			if (attrType.hasKey(key))
				return attrType;
		return null;
	}

	public Entity instantiate(ActorContext ctx) {
		complete();
		return new Entity(this, attributes);
	}

	/** The older builder API. */
	public Builder builder() {
		return new Builder();
	}

	public final class Builder {
		private Builder() {
		}

		public <T> AttributeBuilder<T> addAttribute(String name, Type<T> valueType, Version since) {
			return new AttributeBuilder<>(EntityType.this.addAttribute(name, valueType));
		}

		/** Completes the entity type. */
		public EntityType register() {
			complete();
			return EntityType.this;
		}
	}

	public static final class AttributeBuilder<T> {
		private final AttributeType<T> attrType;

		private AttributeBuilder(AttributeType<T> attrType) {
			this.attrType = attrType;
		}

		public AttributeBuilder<T> include(AttributeTypeBuilder builder) {
			attrType.include(builder);
			return this;
		}

		public AttributeType<T> register() {
			return attrType;
		}
	}
}
