/*
 * Describes a single shared entity type named samsgqueue.control with two attributes, a control
 * kind and a timestamp. init attaches bean wrapper and message support to the type. Each attribute
 * declares its position in the message value, its Java type and codec, and bean attribute support
 * under the same bean name.
 */
package com.alvefen.msgqueue.common;

import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.id.SystemMessageKey;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.msgqueue.entity.MsgEntityType;
import com.alvefen.msgqueue.entity.attr.MsgValueAttributeType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class MsgQueueControlType
	extends EntityType {

	/**
	 * Shared by init and both attributes, so the type and its attributes refer to one wrapper
	 * bean.
	 */
	private static final @NonNull MultiPartName beanName =
		new MultiPartName("MsgQueueControlBase");

	public static final @NonNull MsgQueueControlType type =
		new MsgQueueControlType();

	/**
	 * Private, so the static type field is the only instance.
	 */
	private MsgQueueControlType() {
		super(new MultiPartName("samsgqueue", "control"));
	}

	@Override
	protected void init() {
		include(WrapperClassFile.beanSupport(beanName, 1))
			.include(MsgEntityType.support(new SystemMessageKey(1L)));
	}

	/**
	 * Position 1 in the message value, carried as an int8 and encoded with the int8 codec.
	 */
	public final @NonNull AttributeType<MsgQueueControl> kind =
		addAttribute("kind", MsgQueueControl.type)
			.include(MsgValueAttributeType.support(1,
				JavaTypes.int8, NumberCodecs.int8))
			.include(WrapperClassFile.beanAttrSupport(beanName, 1, 240));

	/**
	 * Position 2, encoded with the fixed-length int64 codec.
	 */
	public final @NonNull AttributeType<Long> timestamp =
		addAttribute("timestamp", JavaTypes.int64)
			.include(MsgValueAttributeType.support(2,
				JavaTypes.int64, NumberCodecs.fixedLenInt64))
			.include(WrapperClassFile.beanAttrSupport(beanName, 1, 240));

}
