// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.text.entity;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityFacet;
import com.alvefen.core.text.entity.attr.TextValueAttributeType;
import com.alvefen.core.text.writer.TextPrinter;

/** The text of an entity: each attribute that has a text form, with the text of its value. */
public final class TextEntity extends EntityFacet {
	TextEntity(Entity entity) {
		super(entity);
	}

	@Override
	public String toString() {
		TextPrinter out = TextPrinter.forClass(getClass());
		for (AttributeType<?> attrType : entity.type().attributes()) {
			TextValueAttributeType text = attrType.tryGetOrCreateFacet(TextValueAttributeType.facetKey);
			if (text != null)
				out.printKeyValueLine(attrType.name().shortName(), text.text(null, attribute(attrType).tryGetValue(null)));
		}
		return out.done().toString();
	}
}
