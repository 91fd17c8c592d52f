// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity.codegen;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.TypeFacet;
import com.alvefen.core.type.TypeFacetKey;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The class file generators of an entity type: a facet made when first asked for. */
public final class ClassFileGenerators extends TypeFacet<EntityType, Entity, Object> {
	public static final TypeFacetKey<EntityType, Entity, ClassFileGenerators, Object> facetKey = new TypeFacetKey<>(
			JavaType.forClass(ClassFileGenerators.class), JavaType.forClass(Object.class), entityType -> new ClassFileGenerators());

	private final List<ClassFileGenerator.EntityClassFileGenerator> generators = new CopyOnWriteArrayList<>();

	public void addGenerator(ClassFileGenerator.EntityClassFileGenerator generator) {
		generators.add(generator);
	}

	void generate(ClassFileGenerationContext genCtx) {
		for (ClassFileGenerator.EntityClassFileGenerator generator : generators)
			generator.generateClassFile(genCtx);
	}

	@Override
	public TypeFacetKey<EntityType, Entity, ClassFileGenerators, Object> facetKey() {
		return facetKey;
	}

	@Override
	public Object toValueFacet(Entity entity) {
		return null;
	}
}
