/*
 * Wraps an entity attribute for the message queue and pairs it with the MsgAttributeType that
 * supplies its numeric id. MsgEntity gathers these wrappers and calls writeMessage or readMessage
 * on each in turn. It stops as soon as one returns false. Subclasses decide how the attribute's
 * value is turned into bytes and read back.
 */
package com.alvefen.msgqueue.entity;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.msgqueue.MsgQueueException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class MsgAttribute<
                WT extends @Nullable Object,
                AT extends @Nullable Object>
        extends AttributeWrapper<WT,AT> {
    
    public static final JavaType<MsgAttribute<?, ?>> rawType = JavaType.forClass(MsgAttribute.class);
    
    /**
     * Shared by every wrapper built from the same attribute type; id() and toString() both read
     * through it.
     */
    protected final MsgAttributeType<? extends MsgAttribute<WT, AT>> msgAttrType;

    protected MsgAttribute(
            MsgAttributeType<? extends MsgAttribute<WT, AT>> msgAttrType,
            AttributeWrapperType<WT, AT> wrapperType,
            Attribute<AT> attr) {
        super(wrapperType, attr);
        this.msgAttrType = msgAttrType;
    }
    
    /**
     * Delegates to the type, so all wrappers of one MsgAttributeType report the same id.
     */
    public int id() {
        return msgAttrType.id();
    }
    
    public MsgAttributeType<? extends MsgAttribute<WT, AT>> msgAttrType() {
        return msgAttrType;
    }

    @Override
    @SideEffectFree
    public String toString() {
        return TextPrinter.forClass(getClass())
                .printValueLine(id())
                .printValueLine(msgAttrType())
                .done().toString();
    }

    /**
     * A false result makes MsgEntity.writeMessage return false at once, leaving the later
     * attributes unwritten.
     */
    public abstract boolean writeMessage(ActorContext ctx, ByteWriter writer, StreamFilter filter) throws MsgQueueException;
    public abstract boolean readMessage(ActorContext ctx, ByteReader reader, StreamFilter filter) throws MsgQueueException;
}
