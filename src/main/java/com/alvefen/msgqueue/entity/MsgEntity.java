/*
 * Turns an entity's message attributes into bytes and rebuilds an entity from such bytes. The
 * constructor takes, for each MsgAttributeType of the MsgEntityType, the attribute facet that
 * exists, keeps it in order and registers it in the entity's wrapper slots. writeMessage puts the
 * type id first and then each attribute. readMessage reads keyed attributes until the reader is
 * empty. readMsgEntity reads the id, looks up and instantiates the type, and hands the rest of the
 * stream to readMessage.
 */
package com.alvefen.msgqueue.entity;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityFacet;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.id.Id;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.msgqueue.MsgQueueCatalog;
import com.alvefen.msgqueue.MsgQueueException;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The facet on a bin entity, containing the bin attributes
 *
 */
@SuppressWarnings("all")
public class MsgEntity
    extends EntityFacet {

    public static final JavaType<MsgEntity> type = JavaType.forClass(MsgEntity.class);
    
    private final MsgEntityType binEntityType;
    /**
     * Held in the order of binEntityType.binAttrTypes, which is the order writeMessage emits them.
     * Types whose facet could not be got or created are left out, so this can be shorter than
     * size().
     */
    private final ArrayList<MsgAttribute<?, ?>> binAttrs;

    MsgEntity(
            MsgEntityType binEntityType,
            Entity entity) {
        super(entity);
        this.binEntityType = binEntityType;
        binAttrs = new ArrayList<>(binEntityType.size());
        for (MsgAttributeType<?> msgAttrType: binEntityType.binAttrTypes) {
            // A null facet means that attribute gets no wrapper and is never written.
            MsgAttribute<?, ?> msgAttr = attribute(msgAttrType.attrType()).tryGetOrCreateFacet(MsgAttributeType.facetKey);
            if (msgAttr != null) {
                binAttrs.add(msgAttr);
                // Registering at the attribute's ordinal is what lets tryGetBinAttribute find this
                // wrapper while decoding.
                attrWrappers.set(msgAttrType.attrType().ordinal(), msgAttr, false);
            }
        }
    }

    /**
     * Returns null when the slot is empty or holds another kind of wrapper; the cast relies on the
     * wrapper's attribute matching T.
     */
    protected <T extends @Nullable Object> @Nullable MsgAttribute<?, T> tryGetBinAttribute(AttributeType<T> attrType) {
        AttributeWrapper<?, ?> attrWrapper = attributeWrapper(attrType);
        if (attrWrapper instanceof MsgAttribute)
            return (MsgAttribute<?, T>)attrWrapper;
        return null;
    }

    public Id id() {
        return binEntityType.id;
    }

    public final ByteArray encode(ActorContext ctx) throws MsgQueueException {
        return encode(ctx,StreamFilter.acceptAll);
    }
    
    public ByteArray encode(ActorContext ctx, StreamFilter filter) throws MsgQueueException {
        // The boolean from writeMessage is not checked here, so a rejected or stopped write still
        // yields whatever bytes were written up to that point.
        try (@NonNull ByteArrayBuilder msgWriter = new ByteArrayBuilder(1024,1024*1024)) {
            writeMessage(ctx,msgWriter,filter);
            return msgWriter.done();
        }
    }
    
    public static MsgEntity decode(ActorContext ctx, ByteArray encoded) throws MsgQueueException {
        // Throws through asNonNull rather than returning null, which happens when an attribute's
        // readMessage returns false even under acceptAll.
        return CommonUtil.asNonNull("MsgEntity", readMsgEntity(ctx, encoded, StreamFilter.acceptAll));
    }

    public boolean writeMessage(ActorContext ctx, ByteWriter writer) throws MsgQueueException {
        return writeMessage(ctx, writer, StreamFilter.acceptAll);
    }
    
    public boolean writeMessage(ActorContext ctx, ByteWriter writer,
                StreamFilter filter) throws MsgQueueException {
        
        StreamFilter attrFilter;
        // The filter sees the entity once before anything is written. acceptElement and
        // rejectElement both pass the same filter down, so each attribute is judged on its own.
        // acceptMessage switches to acceptAll so every attribute is written. rejectMessage writes
        // nothing at all.
        switch (filter.filter(MsgOperation.write, entity.type(), false, this.toEntity())) {
            case acceptElement:{
                attrFilter = filter;
                break;
            }
            case rejectElement:{
                attrFilter = filter;
                break;
            }
            case acceptMessage:{
                attrFilter = StreamFilter.acceptAll;
                break;
            }
            case rejectMessage:
                return false;
            default:
                throw new IllegalStateException();
        }
        // The type id leads the bytes because readMsgEntity reads it first to choose the type to
        // instantiate.
        id().writeId(writer);
        for (MsgAttribute<?, ?> attr: binAttrs) {
            // Bytes already written for earlier attributes stay in the writer when this returns
            // false.
            if (!attr.writeMessage(ctx,writer,attrFilter))
                return false;
        }
        return true;
    }

    public boolean readMessage(ActorContext ctx, ByteReader reader) throws MsgQueueException {
        return readMessage(ctx, reader, StreamFilter.acceptAll);
    }
    
    public boolean readMessage(ActorContext ctx, ByteReader reader, StreamFilter filter) throws MsgQueueException {
        var entityType = entity.type();
        StreamFilter attrFilter;
        // This first check passes the type with true. The second call, at end of input, passes
        // false and the entity itself, and its accept() result becomes the return value.
        switch (filter.filter(MsgOperation.read, entityType, true, entityType)) {
            case acceptElement:{
                attrFilter = filter;
                break;
            }
            case rejectElement:{
                attrFilter = filter;
                break;
            }
            case acceptMessage:{
                attrFilter = StreamFilter.acceptAll;
                break;
            }
            case rejectMessage:
                return false;
            default:
                throw new IllegalStateException();
        }
        try {
            while (true) {
                // End of input is the only normal exit; with no attribute count in the bytes,
                // every remaining byte must belong to some attribute.
                if (!reader.hasMore()) {
                    return filter.filter(MsgOperation.read, entityType, false, entity).accept();
                }
                // Each attribute must start with a variable-length key, mapped through the entity
                // type. An unknown key or an attribute without a message wrapper fails in
                // asNonNull below.
                int keyId = reader.read(VariableLengthEncoder.codec).intValue();
                AttributeType<?> attrType = entityType.getAttributeByKey(keyId);
                MsgAttribute<?, ?> binAttr = CommonUtil.asNonNull("MsgAttr", attrType, tryGetBinAttribute(attrType));
                if (!binAttr.readMessage(ctx,reader, attrFilter))
                    return false;
            }
        } catch (Exception e) {
            // Every exception from the loop, including a MsgQueueException thrown by an attribute,
            // is wrapped into a new one named after the entity type.
            throw new MsgQueueException(entityType.name().prepend("MsgDecodeFailure"), ""
                    + "Failure trying to decode $[entity]: $[cause]", e).add("entity", entityType.name());
        }
    }

    

    public static final @Nullable MsgEntity readMsgEntity(ActorContext ctx, ByteArray encoded, StreamFilter filter) throws MsgQueueException {
        // The reader is closed when reading ends, whether it returns or throws.
        try (ByteReader in = encoded.openReader()) {
            return readMsgEntity(ctx,in,filter);
        }
    }

    public static final @Nullable MsgEntity readMsgEntity(ActorContext ctx, ByteReader in, StreamFilter filter) throws MsgQueueException {
        // The catalog registers the queue's own types, so a program that only reads finds them too.
        CommonUtil.asNonNull("catalog", MsgQueueCatalog.catalog);
        Id id;
        EntityType type;
        try {
            id = in.read(Id.codec);
            type = CommonUtil.asNonNull("Type",id,TypeSystem.defaultTypeSystem.tryGetType(id));
        } catch (RuntimeException e) {
            // Bytes that name no known type fail like bytes that don't fit their type.
            throw new MsgQueueException(new MultiPartName("MsgDecodeFailure","type"),
                    "Failure trying to decode the message type: $[cause]", e);
        }
        // A fresh entity is made for each call. getOrCreateFacet then builds the MsgEntity whose
        // constructor gathers the attribute wrappers that readMessage fills.
        Entity entity = type.instantiate(ctx);
        MsgEntity msgEntity = entity.getOrCreateFacet(MsgEntityType.facetKey);
        // null means either the filter rejected the message or an attribute stopped the read.
        if (msgEntity.readMessage(ctx,in,filter))
            return msgEntity;
        else
            return null;
    }
    
}
