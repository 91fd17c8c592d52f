// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.entity;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityTypeBuilder;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.TypeFacet;
import com.alvefen.core.type.TypeFacetKey;

/** The text facet of an entity type. */
public final class TextEntityType extends TypeFacet<EntityType, Entity, TextEntity> {
	public static final TypeFacetKey<EntityType, Entity, TextEntityType, TextEntity> facetKey = new TypeFacetKey<>(
			JavaType.forClass(TextEntityType.class), JavaType.forClass(TextEntity.class), null);

	public static EntityTypeBuilder support() {
		return entityType -> entityType.addFacet(new TextEntityType());
	}

	@Override
	public TypeFacetKey<EntityType, Entity, TextEntityType, TextEntity> facetKey() {
		return facetKey;
	}

	@Override
	public TextEntity toValueFacet(Entity entity) {
		return new TextEntity(entity);
	}
}
