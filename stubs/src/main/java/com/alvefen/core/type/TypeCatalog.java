// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type;

import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityTypeBuilder;
import com.alvefen.core.lang.MultiPartName;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A named set of types, completed as they are registered. */
public class TypeCatalog {
	private final MultiPartName name;
	private final List<Type<?>> types = new CopyOnWriteArrayList<>();

	public TypeCatalog(MultiPartName name) {
		this.name = name;
	}

	public void registerTypes(Type<?>... added) {
		for (Type<?> type : added) {
			types.add(type);
			type.complete();
		}
	}

	/** The older builder API: declares entity types in this catalog. */
	public Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return "TypeCatalog[" + name + "]";
	}

	public final class Builder {
		/** A new entity type, named after the class that declares it. */
		public EntityDeclaration addEntity(Class<?> declaringClass) {
			EntityType type = new EntityType(new MultiPartName(declaringClass.getSimpleName())) {
			};
			types.add(type);
			return new EntityDeclaration(type);
		}
	}

	public static final class EntityDeclaration {
		private final EntityType type;

		private EntityDeclaration(EntityType type) {
			this.type = type;
		}

		public EntityDeclaration include(EntityTypeBuilder builder) {
			type.include(builder);
			return this;
		}

		/** Names the field that holds the type; only the framework's code generation uses it. */
		public EntityDeclaration declaration(Class<?> declaringClass, String fieldName) {
			return this;
		}

		public EntityType typeBeingBuilt() {
			return type;
		}
	}
}
