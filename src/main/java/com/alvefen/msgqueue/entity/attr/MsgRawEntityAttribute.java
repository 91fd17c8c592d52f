/*
 * Encodes and decodes one attribute whose value is itself an entity, nesting that entity's full
 * message encoding as a length-prefixed byte array. Writing emits the attribute id and then the
 * nested bytes; reading starts at the length and consults the stream filter first on the attribute
 * and then on the decoded value. Both directions wrap any exception in a MsgQueueException.
 */
package com.alvefen.msgqueue.entity.attr;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.DataCodecs;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.entity.MsgAttribute;
import com.alvefen.msgqueue.entity.MsgEntity;
import com.alvefen.msgqueue.entity.MsgEntityType;
import com.alvefen.msgqueue.entity.MsgOperation;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MsgRawEntityAttribute
extends MsgAttribute<@NonNull Entity,@NonNull Entity>
{
    public static final @NonNull JavaType<MsgRawEntityAttribute> type =
            JavaType.forClass(MsgRawEntityAttribute.class);
    
    /**
     * Passes the attribute type's wrapper type through to the base class alongside the facet type.
     */
    MsgRawEntityAttribute(@NonNull MsgRawEntityAttributeType msgAttrType,
            @NonNull Attribute<@NonNull Entity> attr) {
        super(msgAttrType,msgAttrType.attrWrapperType,attr);
    }
    
    @Override
    public final @NonNull MsgRawEntityAttributeType msgAttrType() {
        // The cast relies on the constructor, which only accepts a MsgRawEntityAttributeType.
        return (MsgRawEntityAttributeType)this.msgAttrType;
    }
    
    @SuppressWarnings("null")
    @Override
    public boolean writeMessage(
            @NonNull ActorContext ctx,
            @NonNull ByteWriter out,
            @NonNull StreamFilter filter)
    throws MsgQueueException {
        try {
            @Nullable Entity value = tryGetValue(ctx);
            // A missing value, or an entity still holding only initial values, writes no bytes and
            // counts as success.
            if(value == null || !value.hasNonInitialValue())
                return true;
            // rejectMessage aborts the whole message with false; any other non-accepting response
            // skips this attribute but still returns true.
            StreamFilterResponse checkValue = filter.filter(MsgOperation.write,attrType(),false,value);
            if(checkValue == StreamFilterResponse.rejectMessage)
                return false;
            if(value != null && checkValue.accept()) {
                MsgRawEntityAttributeType msgAttrType = msgAttrType();
                // The id goes out as a variable-length long, then the nested encoding with its own
                // length prefix, built using the attribute type's filter rather than the caller's.
                out.write(VariableLengthEncoder.codec,(long)msgAttrType.id());
                MsgEntity msgEntity = value.getOrCreateFacet(MsgEntityType.facetKey);
                @NonNull ByteArray encoded = msgEntity.encode(ctx,msgAttrType.filter);
                out.write(DataCodecs.varLenByteArray,encoded);
            }
            return true;
        } catch(Exception e) {
            throw new MsgQueueException(new MultiPartName("MsgEntityAttribute","encodeFailure"),
                    "Failure trying to encode $[attr]: $[cause]",e)
                .add("attr",this);
            
        }
    }
    
    @SuppressWarnings("null")
    @Override
    public boolean readMessage(
            @NonNull ActorContext ctx,
            @NonNull ByteReader reader,
            @NonNull StreamFilter filter)
    throws MsgQueueException {
        try {
            // The type-level check (third argument true) runs before any bytes are consumed, so
            // rejectMessage leaves the reader untouched.
            StreamFilterResponse checkType = filter.filter(MsgOperation.read,attrType(),true,attr());
            if(checkType == StreamFilterResponse.rejectMessage)
                return false;
            
            @Nullable Entity value;
            // An exhausted reader yields a null value rather than an error.
            if(reader.hasMore()) {
                long encodedLen = reader.read(VariableLengthEncoder.codec);
                // The length is narrowed to int next, so anything outside 0 to Integer.MAX_VALUE
                // is refused; a decoded 3000000000, for example, throws here and surfaces as a
                // MsgQueueException.
                if(encodedLen < 0 || encodedLen > Integer.MAX_VALUE)
                    throw new IllegalArgumentException("Invalid encoded length: "+encodedLen);
                int len = (int)encodedLen;
                // When the type check accepts, the bytes are decoded into a new entity; otherwise
                // they are skipped so the reader stays lined up with the next field.
                if(checkType.accept()) {
                    @NonNull ByteArray encoded = reader.readArray(len);
                    value = MsgEntity.decode(ctx,encoded).toEntity();
                } else {
                    reader.skip(len);
                    value = null;
                }
            } else
                value = null;
            
            // A type-level skip returns true without checking or setting any value.
            if(!checkType.accept()) 
                return true;
            StreamFilterResponse checkValue = filter.filter(MsgOperation.read,attrType(),false,value);
            if(checkValue.accept()) {
                setValue(ctx,value);
                return true;
            }
            // A value rejection other than rejectMessage leaves the attribute unset but lets the
            // message continue.
            return checkValue != StreamFilterResponse.rejectMessage;
        } catch(Exception e) {
            throw new MsgQueueException(new MultiPartName("MsgQueueAttribute","decodeFailure"),
                    "Failure trying to decode message: $[cause]",e);
                
        }
    }
}
