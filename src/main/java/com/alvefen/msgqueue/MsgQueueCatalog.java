/*
 * Single type catalog that registers the message-queue value and key types under one fixed catalog
 * name.
 */
package com.alvefen.msgqueue;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeCatalog;
import com.alvefen.msgqueue.common.MsgQueueControl;
import com.alvefen.msgqueue.common.MsgQueueControlModel;
import com.alvefen.msgqueue.common.MsgQueueStatus;
import com.alvefen.msgqueue.common.RawMsgModel;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MsgQueueCatalog extends TypeCatalog {
	
	/**
	 * The constructor is private, so this field holds the only instance, created when the class
	 * loads.
	 */
	public static final @NonNull MsgQueueCatalog catalog = new MsgQueueCatalog();
	
	private MsgQueueCatalog() {
		super(new MultiPartName("samsgqueue","catalog"));
		// Registers six types. MsgId.type is among them and itself carries a MsgQueueKey, whose
		// type is registered here too.
		this.registerTypes(
				MsgQueueKey.type,
				MsgId.type,
				MsgQueueStatus.type,
				MsgQueueControl.type,
				MsgQueueControlModel.type,
				RawMsgModel.type);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "Solution Appliance Message Queue Type Catalog";
	}
}
