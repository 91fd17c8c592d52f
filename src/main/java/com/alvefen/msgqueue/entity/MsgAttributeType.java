/*
 * Describes one message attribute: the entity AttributeType it wraps and the integer id it
 * carries. Instances are reached as facets under facetKey, which hangs off MsgEntityType.facetKey.
 * MsgEntity's constructor walks the entity type's list of these and asks each attribute for its
 * facet under this key to build the wrappers it serialises.
 */
package com.alvefen.msgqueue.entity;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeFacet;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Typed;

import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class MsgAttributeType<A extends MsgAttribute<?,?>>
        extends AttributeTypeFacet<Object,A> 
        implements Typed<MsgAttributeType<A>>{
    
    public static final JavaType<MsgAttributeType<MsgAttribute<?, ?>>> rawType = JavaType.forClass(MsgAttributeType.class);
    
    /**
     * Built raw because rawType and MsgAttribute.rawType are raw class tokens, and the unchecked
     * and rawtypes warnings this raises are suppressed above.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static final AttributeFacetKey<Object, MsgAttributeType<MsgAttribute<?, ?>>, MsgAttribute<?, ?>> facetKey = 
            new AttributeFacetKey(MsgEntityType.facetKey, rawType, MsgAttribute.rawType, null);
    
    private final AttributeType<?> attrType;
    /**
     * Returned unchanged by MsgAttribute.id(), and no range or uniqueness check is made here.
     */
    private final int id;

    protected MsgAttributeType(
            AttributeType<?> attrType,
            int id) {
        this.attrType = attrType;
        this.id = id;
    }

    public AttributeType<?> attrType() {
        return attrType;
    }

    public int id() {
        return id;
    }

    @Override
    @SideEffectFree
    public String toString() {
        return TextPrinter.forClass(getClass())
                .printValueLine(id)
                .printKeyValueLine("attrType", attrType)
                .done().toString();
    }

}
