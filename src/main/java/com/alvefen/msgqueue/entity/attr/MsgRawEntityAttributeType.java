/*
 * Message facet for an attribute whose value is an entity, holding the attribute's numeric id and
 * the filter used when encoding the nested entity. The support builders create this facet for an
 * attribute type, attach it and add the id as a key; the one-argument form uses
 * StreamFilter.acceptAll. toValueFacet then binds each attribute of this type to a
 * MsgRawEntityAttribute.
 */
package com.alvefen.msgqueue.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.type.JavaType;
import com.alvefen.msgqueue.entity.MsgAttributeType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MsgRawEntityAttributeType
extends MsgAttributeType<@NonNull MsgRawEntityAttribute> {
    public static final @NonNull JavaType<MsgRawEntityAttributeType> type =
            JavaType.forClass(MsgRawEntityAttributeType.class);
        
    /**
     * Derived from MsgAttributeType.facetKey, pairing this facet type with MsgRawEntityAttribute
     * value facets.
     */
    public static final @NonNull AttributeFacetKey<Object,MsgRawEntityAttributeType,MsgRawEntityAttribute> facetKey =
            new AttributeFacetKey<>(
                MsgAttributeType.facetKey,
                type,
                MsgRawEntityAttribute.type,
                null
            );

    /**
     * Wrapper over the same attribute type and its value type, handed to each
     * MsgRawEntityAttribute's base class.
     */
    protected final @NonNull AttributeWrapperType<
        @NonNull Entity,@NonNull Entity> attrWrapperType;
    
    /**
     * Applied when MsgRawEntityAttribute encodes the nested entity, independent of the filter
     * given to writeMessage.
     */
    protected final @NonNull StreamFilter filter;
    
    /**
     * Private, so instances come only from the support builders.
     */
    @SuppressWarnings("null")
    private MsgRawEntityAttributeType(
            @NonNull AttributeType<@NonNull Entity> attrType,int id,
            @NonNull StreamFilter filter) {
        super(attrType,id);
        this.attrWrapperType = new AttributeWrapperType<>(attrType,attrType.valueType());
        this.filter = filter;
    }
    
    @Override
    public @NonNull JavaType<? extends MsgRawEntityAttributeType> type() {
        return type;
    }
    
    /*
     * From MsgAttributeType
     */
    
    @Override
    public @NonNull AttributeFacetKey<Object, MsgRawEntityAttributeType, MsgRawEntityAttribute> facetKey() {
        return facetKey;
    }
    
    /**
     * The double cast through raw Attribute relies on this facet having been built from an
     * attribute type with entity values.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    @Override
    public @Nullable MsgRawEntityAttribute toValueFacet(
            @NonNull Attribute<@NonNull Object> attr) {
        return new MsgRawEntityAttribute(this,(Attribute<Entity>)(Attribute)attr);
    }
    
    public static AttributeTypeBuilder.TypedAttributeTypeBuilder<@NonNull Entity> support(
            final int id,final @NonNull StreamFilter filter) {
        return new AttributeTypeBuilder.TypedAttributeTypeBuilder<@NonNull Entity>() {
            @Override
            public void build(@NonNull AttributeType<@NonNull Entity> attrType) {
                @NonNull MsgRawEntityAttributeType msgAttrType =
                        new MsgRawEntityAttributeType(attrType,id,filter);

                attrType.addFacet(msgAttrType);
                // The id is boxed to Integer and added as a key of the attribute type.
                attrType.addKeys(Integer.valueOf(id));
            }
            
        };
    }
    
    /**
     * Shorthand for the builder with a filter that accepts everything.
     */
    public static AttributeTypeBuilder.TypedAttributeTypeBuilder<@NonNull Entity> support(
            int id) {
        return support(id,StreamFilter.acceptAll);
    }
}
