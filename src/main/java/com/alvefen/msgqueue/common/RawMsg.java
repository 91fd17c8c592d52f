/*
 * Wraps a raw message entity whose only attribute is a byte array of message data. The static
 * JavaType lets the type system convert between RawMsg and its entity model in both directions,
 * wrapping on the way in and unwrapping with toEntity on the way out. An instance can adopt an
 * entity, start empty, or start with data, and toString, hashCode and equals all read that data
 * through tryGetValue. The entity exposes both a message facet and a text facet, each created if
 * absent.
 */
package com.alvefen.msgqueue.common;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextNature;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.msgqueue.entity.MsgEntity;
import com.alvefen.msgqueue.entity.MsgEntityType;
import com.alvefen.msgqueue.entity.MsgNature;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class RawMsg extends EntityWrapper implements MsgNature.MsgEntityNature,TextNature.TextEntityNature {
	/**
	 * Converting from the model wraps the entity through the checking constructor, so a mismatched
	 * entity type throws there.
	 */
	public static final JavaType<RawMsg> type = JavaType.forClass(RawMsg.class)
			.convertsFrom(RawMsgModel.type,(ctx,value)->new RawMsg(ctx,value))
			.convertsTo(RawMsgModel.type,(ctx,value)->value.toEntity());

	
	public RawMsg(ActorContext ctx,Entity entity) {
		super(ctx,entity);
		// Any entity not of the RawMsgModel type is rejected with IllegalStateException.
		if (!entity.type().equals(RawMsgModel.type))
			throw new IllegalStateException();
	}

	public RawMsg(ActorContext ctx) {
		super(ctx,RawMsgModel.type);
	}
	
	public RawMsg(ActorContext ctx,ByteArray msgData) {
		super(ctx,RawMsgModel.type);
		attribute(RawMsgModel.type.msgData).setValue(ctx,msgData);
	}

	@SideEffectFree
	@Override
	public String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(attribute(RawMsgModel.type.msgData).tryGetValue(ctx))
				.done().toString();
	}
	
	@Pure
	@Override
	public int hashCode() {
		return Objects.hash(
				getClass(),
				attribute(RawMsgModel.type.msgData).tryGetValue(ctx)
		);		
	}

	public ByteArray getMsgData() {
		return attribute(RawMsgModel.type.msgData).getValue(ctx);
	}
	
	@Pure
	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof @NonNull RawMsg comp) {
			return
				Objects.equals(
						attribute(RawMsgModel.type.msgData).tryGetValue(ctx),
						comp.attribute(RawMsgModel.type.msgData).tryGetValue(ctx)			
				);			
		}
		else
			return false;
	}

	/**
	 * Replaces the message data and returns this for chaining, e.g. new RawMsg(ctx).setup(data).
	 */
	public RawMsg setup(ByteArray msgData) {
		attribute(RawMsgModel.type.msgData).setValue(ctx,msgData);
		return this;
	}

	@Override
	public MsgEntity toMsgEntity() {
		return entity.getOrCreateFacet(MsgEntityType.facetKey);
	}

	@Override
	public TextEntity toTextEntity() {
		return entity.getOrCreateFacet(TextEntityType.facetKey);
	}
}
