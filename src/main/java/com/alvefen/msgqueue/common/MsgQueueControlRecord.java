/*
 * Wraps a control entity so callers can read and set its kind and timestamp through typed
 * accessors. A constructor either adopts an existing entity, which must be of the control model
 * type, or creates a new one. The control constructor and the one-argument setup stamp the current
 * wall-clock time in milliseconds. Equality and hashing use the two attribute values read with
 * tryGetValue, and toMsgEntity returns the entity's message facet, creating it if absent.
 */
package com.alvefen.msgqueue.common;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.msgqueue.entity.MsgEntity;
import com.alvefen.msgqueue.entity.MsgEntityType;
import com.alvefen.msgqueue.entity.MsgNature;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MsgQueueControlRecord extends EntityWrapper implements MsgNature.MsgEntityNature{
	
	public MsgQueueControlRecord(ActorContext ctx,Entity entity) {
		super(ctx,entity);
		// An entity of any other entity type throws IllegalStateException, so a record never wraps
		// an entity without these attributes.
		if (!entity.type().equals(MsgQueueControlModel.type))
			throw new IllegalStateException();
	}

	public MsgQueueControlRecord(ActorContext ctx) {
		super(ctx,MsgQueueControlModel.type);
	}
	
	public MsgQueueControlRecord(ActorContext ctx,MsgQueueControl control) {
		super(ctx,MsgQueueControlModel.type);
		attribute(MsgQueueControlModel.type.kind).setValue(ctx,control);
		attribute(MsgQueueControlModel.type.timestamp).setValue(ctx,System.currentTimeMillis());
	}

	@SideEffectFree
	@Override
	public String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(attribute(MsgQueueControlModel.type.kind).tryGetValue(ctx))
				.printValueLine(attribute(MsgQueueControlModel.type.timestamp).tryGetValue(ctx))
				.done().toString();
	}
	
	@Pure
	@Override
	public int hashCode() {
		return Objects.hash(
				getClass(),
				attribute(MsgQueueControlModel.type.kind).tryGetValue(ctx),
				attribute(MsgQueueControlModel.type.timestamp).tryGetValue(ctx)
		);		
	}

	@Pure
	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	public boolean equals(@Nullable Object obj) {
		// Compares kind first and then timestamp with Objects.equals, so the timestamp is read
		// only when the kinds match.
		if (obj instanceof @NonNull MsgQueueControlRecord comp) {
			return
				Objects.equals(
						attribute(MsgQueueControlModel.type.kind).tryGetValue(ctx),
						comp.attribute(MsgQueueControlModel.type.kind).tryGetValue(ctx)			
				)
				&&
				Objects.equals(
						attribute(MsgQueueControlModel.type.timestamp).tryGetValue(ctx),
						comp.attribute(MsgQueueControlModel.type.timestamp).tryGetValue(ctx)			
				);			
		}
		else
			return false;
	}

	/**
	 * Sets the kind and stamps System.currentTimeMillis(), returning this so the call can be
	 * chained after the context-only constructor.
	 */
	public MsgQueueControlRecord setup(MsgQueueControl value) {
		attribute(MsgQueueControlModel.type.kind).setValue(ctx,value);
		attribute(MsgQueueControlModel.type.timestamp).setValue(ctx,System.currentTimeMillis());
		return this;
	}

	/**
	 * Same as above but keeps the given timestamp as passed, e.g. 0L stays 0L rather than being
	 * replaced by the current time.
	 */
	public MsgQueueControlRecord setup(MsgQueueControl value,long timestamp) {
		attribute(MsgQueueControlModel.type.kind).setValue(ctx,value);
		attribute(MsgQueueControlModel.type.timestamp).setValue(ctx,timestamp);
		return this;
	}

	/**
	 * Reads with getValue, unlike toString, hashCode and equals, which use tryGetValue.
	 */
	public Long timestamp() {
		return attribute(MsgQueueControlModel.type.timestamp).getValue(ctx);
	}

	public MsgQueueControl control() {
		return attribute(MsgQueueControlModel.type.kind).getValue(ctx);
	}
	
	@Override
	public MsgEntity toMsgEntity() {
		return entity.getOrCreateFacet(MsgEntityType.facetKey);
	}
}
