// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.serialization.ssd;

import com.alvefen.core.entity.EntityTypeBuilder;
import com.alvefen.core.type.TypeSystem;

/** The config format names the entity type by its name. */
public final class SsdSimpleEntity {
	private SsdSimpleEntity() {
	}

	public static EntityTypeBuilder support() {
		return entityType -> TypeSystem.defaultTypeSystem.registerTypeKeys(entityType, entityType.name());
	}
}
