/*
 * Adds message encoding to an entity type: it collects the message facets of the entity's
 * attributes, carries a message id, and reads or writes whole entities through a per-entity
 * MsgEntity facet. The static support builder creates this facet, attaches it to the entity type,
 * registers the id as a type key and adds a class-file generator. binAttrTypes and size see an
 * empty list until process has filled it. The generator makes wrapper classes implement
 * MsgEntityNature, with a toMsgEntity method that fetches the facet through facetKey.
 */
package com.alvefen.msgqueue.entity;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityTypeBuilder;
import com.alvefen.core.entity.codegen.ClassFileGenerationContext;
import com.alvefen.core.entity.codegen.ClassFileGenerator;
import com.alvefen.core.entity.codegen.ClassFileGenerators;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.id.Id;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.code.CodeGenAnnotation;
import com.alvefen.core.text.writer.code.CodeGenClassFile;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeFacet;
import com.alvefen.core.type.TypeFacetKey;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Typed;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.codec.MsgCodec;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MsgEntityType
extends TypeFacet<@NonNull EntityType,Entity,@NonNull MsgEntity>
implements Typed<@NonNull MsgEntityType>,MsgCodec<@NonNull MsgEntity> {
    /**
     * Java type handle for this class, returned by type() and used to spell out the key reference
     * in generated source.
     */
    @SuppressWarnings("type.argument")
    public static final @NonNull JavaType<@NonNull MsgEntityType> type =
            JavaType.forClass(MsgEntityType.class);
    
    /**
     * Pairs this facet type with the MsgEntity value facet type; entities pass it to
     * getOrCreateFacet to obtain their MsgEntity.
     */
    @SuppressWarnings("type.argument")
    public static final @NonNull TypeFacetKey<@NonNull EntityType,Entity,
            @NonNull MsgEntityType,@NonNull MsgEntity> facetKey =
                new TypeFacetKey<>(type,MsgEntity.type,null);
    
    protected final @NonNull EntityType entityType;
    
    /**
     * Message facets of those attributes that have one, kept in the order entityType.attributes()
     * yields them; attributes without one are left out.
     */
    protected final @NonNull ArrayList<@NonNull MsgAttributeType<?>> binAttrTypes =
            new ArrayList<>();
    
    /**
     * Message type id, returned by both id() and msgType().
     */
    protected final @NonNull Id id;
    
    protected MsgEntityType(@NonNull EntityType entityType,@NonNull Id id) {
        this.entityType = entityType;
        this.id = id;
    }
    
    /**
     * tryGetOrCreateFacet returns null for an attribute with no message facet, so only non-null
     * results are kept; trimToSize then drops spare capacity once the list is filled.
     */
    protected void process(@NonNull TypeSystem typeSystem) {
        for(@SuppressWarnings("null") @NonNull AttributeType<?> attrType
                : this.entityType.attributes()) {
            @Nullable MsgAttributeType<?> binAttrType =
                attrType.tryGetOrCreateFacet(MsgAttributeType.facetKey);
            
            if(binAttrType != null)
                this.binAttrTypes.add(binAttrType);
        }
        this.binAttrTypes.trimToSize();
    }
    
    /**
     * Read-only view over the live list, so callers cannot add to it but still see what process
     * adds.
     */
    public @NonNull List<@NonNull MsgAttributeType<?>> binAttrTypes() {
        return Collections.unmodifiableList(this.binAttrTypes);
    }
    
    /**
     * Counts only attributes that have a message facet, not every attribute of the entity type.
     */
    public int size() {
        return this.binAttrTypes.size();
    }
    
    public @NonNull Id id() {
        return this.id;
    }
    
    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass())
                .printValueLine(id())
                .printKeyValueLine("entityType",entityType)
                .done().toString();
    }
    
    /**
     * Builds source text naming the static key, such as the type string followed by ".facetKey";
     * flags go straight to codeGenTypeString.
     */
    private @NonNull String codeGenFacetKeyReference(int flags) {
        return type().codeGenTypeString(flags)+".facetKey";
    }
    
    @Override
    public @NonNull JavaType<? extends @NonNull MsgEntityType> type() {
        return type;
    }
    
    public @NonNull TypeFacetKey<@NonNull EntityType, Entity,
            @NonNull MsgEntityType,@NonNull MsgEntity>
    facetKey() {
        return facetKey;
    }
    
    /**
     * Each call wraps the entity in a new MsgEntity bound to this type.
     */
    @Override
    public @NonNull MsgEntity toValueFacet(@NonNull Entity entity) {
        return new MsgEntity(this,entity);
    }
    
    @Override
    public @NonNull Id msgType() {
        return this.id;
    }

    /**
     * Encoding is left entirely to the MsgEntity, and its boolean result is passed back unchanged.
     */
    @Override
    public boolean writeValue(@NonNull ActorContext ctx,@NonNull MsgEntity value,
            @NonNull ByteWriter writer,@NonNull StreamFilter filter)
    throws MsgQueueException {
        return value.writeMessage(ctx,writer,filter);
    }

    @Override
    public @Nullable MsgEntity readValue(@NonNull ActorContext ctx,
            @NonNull ByteReader in,@NonNull StreamFilter filter)
    throws MsgQueueException {
        // A fresh entity is instantiated for every read; if readMessage returns false, this entity
        // is dropped and null is returned instead.
        @NonNull Entity entity = this.entityType.instantiate(ctx);
        @NonNull MsgEntity msgEntity = toValueFacet(entity);
        if(msgEntity.readMessage(ctx,in,filter))
            return msgEntity;
        return null;
    }
    
    /**
     * At INFO or above only the summary line is printed; below INFO an underlined "Attributes"
     * heading follows, with each attribute type printed at the given level inside an indented
     * block.
     */
    public void print(@NonNull ActorContext ctx,@NonNull TextPrinter writer,@NonNull Level level) {
        if(level.greaterThanOrEqualTo(Level.INFO)) {
            writer.println(toString());
        } else {
            writer.println(toString()); {
                writer.startFormat(Indent.format);
                writer.startStyle(ConsoleStyle.Underline.on).println("Attributes");
                
                for(MsgAttributeType<?> attrType : this.binAttrTypes)
                    writer.println(level,attrType);
                writer.println(); {
                writer.endFormat();
            }}
        }
    }
    
    private ClassFileGenerator.@NonNull EntityClassFileGenerator codeGenerator() {
        // Captured as locals so the anonymous generator below can use them.
        final @NonNull Type<? extends MsgEntityType> thisType = type;
        final @NonNull Type<? extends MsgEntity> valueType =
            facetKey.getValueFacetType();
        
        return new ClassFileGenerator.EntityClassFileGenerator() {
            @Override
            public void generateClassFile(@NonNull ClassFileGenerationContext genCtx) {
                for(CodeGenClassFile classFile : genCtx.classFiles.values()) {
                    // Only wrapper class files that support toFacet are changed; all other class
                    // files pass through untouched.
                    if(classFile instanceof @Nullable WrapperClassFile wrapperClass
                    && wrapperClass.supportsToFacet()) {
                        wrapperClass.addImport(MsgNature.MsgEntityNature.class);
                        wrapperClass.addImport(valueType);
                        wrapperClass.addImport(thisType);
                        wrapperClass.addImplements(MsgNature.MsgEntityNature.type);
                        
                        // The generated body reads "return
                        // this.entity.getOrCreateFacet(<type>.facetKey);", with the type string
                        // produced using flags 0.
                        wrapperClass
                        .addMethod(Modifier.PUBLIC,CodeGenAnnotation.nonNull.wrap(valueType),"toMsgEntity")
                        .addAnnotation(CodeGenAnnotation.override)
                        .code().printfln("return this.entity.getOrCreateFacet($[#1]);",
                                codeGenFacetKeyReference(0));
                    }
                }
            }
        };
    }
    
    /**
     * The returned builder does its work in build: create the facet, add it to the entity type,
     * register the id as a key in the default type system, then add the code generator.
     */
    public static @NonNull EntityTypeBuilder support(final @NonNull Id id) {
        return new EntityTypeBuilder() {
            @Override
            public void build(@NonNull EntityType entityType) {
                @NonNull MsgEntityType msgEntityType =
                    new MsgEntityType(entityType,id);
                entityType.addFacet(msgEntityType);
                TypeSystem.defaultTypeSystem.registerTypeKeys(entityType,id);
                entityType.getOrCreateFacet(ClassFileGenerators.facetKey).addGenerator(
                        msgEntityType.codeGenerator());
            }
        };
    }
}
