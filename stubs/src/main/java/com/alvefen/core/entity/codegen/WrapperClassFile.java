// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity.codegen;

import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityTypeBuilder;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.code.CodeGenClassFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The generated wrapper class of an entity type that has bean support. generate() is the host's
 * generation call: the bean accessors that beanAttrSupport asks for are the host's part, left out here.
 */
public class WrapperClassFile extends CodeGenClassFile {
	private static final Map<EntityType, MultiPartName> beans = new ConcurrentHashMap<>();

	private WrapperClassFile(String packageName, String className) {
		super(packageName, className, EntityWrapper.class);
		addImport(ActorContext.class);
		addImport(Entity.class);
	}

	/** The entity type gets a wrapper class named beanName. */
	public static EntityTypeBuilder beanSupport(MultiPartName beanName, int version) {
		return entityType -> beans.put(entityType, beanName);
	}

	public static AttributeTypeBuilder beanAttrSupport(MultiPartName beanName, int version, int flags) {
		return (AttributeTypeBuilder.TypedAttributeTypeBuilder<Object>) attrType -> {
		};
	}

	public boolean supportsToFacet() {
		return true;
	}

	/** The source of the entity type's wrapper class after its generators ran, or null without bean support. */
	public static String generate(EntityType entityType) {
		ClassFileGenerators generators = entityType.getOrCreateFacet(ClassFileGenerators.facetKey);
		MultiPartName beanName = beans.get(entityType);
		if (beanName == null)
			return null;
		WrapperClassFile classFile = new WrapperClassFile(entityType.getClass().getPackageName(), beanName.shortName());
		ClassFileGenerationContext genCtx = new ClassFileGenerationContext();
		genCtx.classFiles.put(classFile.className(), classFile);
		generators.generate(genCtx);
		return classFile.toString();
	}

	@Override
	protected void printMembers(TextPrinter out) {
		out.println("public " + className() + "(ActorContext ctx, Entity entity) {").startFormat(null)
				.println("super(ctx, entity);").endFormat().println("}");
	}
}
