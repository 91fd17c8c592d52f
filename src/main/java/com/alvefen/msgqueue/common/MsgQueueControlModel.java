/*
 * Defines the singleton entity type for queue control records, with a kind attribute of
 * MsgQueueControl and a timestamp attribute of the int64 Java type. init adds bean wrapper support
 * under the shared bean name and message entity support with its own MsgQueueKey. Each attribute
 * also gets a numbered message value slot with a codec, plus bean attribute support under the same
 * bean name.
 */
package com.alvefen.msgqueue.common;

import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.msgqueue.MsgQueueKey;
import com.alvefen.msgqueue.entity.MsgEntityType;
import com.alvefen.msgqueue.entity.attr.MsgValueAttributeType;

public class MsgQueueControlModel extends EntityType {
	private static final MultiPartName beanName = new MultiPartName("MsgQueueControlBase");
	
	public static final MsgQueueControlModel type = new MsgQueueControlModel();
	
	private MsgQueueControlModel() {
		super(new MultiPartName("samsgqueue","control"));
	}
	
	@Override
	protected void init() {
		include(WrapperClassFile.beanSupport(beanName,1))
			.include(MsgEntityType.support(new MsgQueueKey(10L)));
	}
	
	/**
	 * Message value slot 1 carries kind through the int8 Java type and codec, while timestamp
	 * below uses slot 2 with its own int64 codec.
	 */
	public final AttributeType<MsgQueueControl> kind =  addAttribute("kind",MsgQueueControl.type)
			.include(MsgValueAttributeType.support(1,JavaTypes.int8,NumberCodecs.int8))
			.include(WrapperClassFile.beanAttrSupport(beanName,1,496));
	
	public final AttributeType<Long> timestamp = addAttribute("timestamp",JavaTypes.int64)
			.include(MsgValueAttributeType.support(2,JavaTypes.int64,NumberCodecs.fixedLenInt64))
			.include(WrapperClassFile.beanAttrSupport(beanName,1,496));
}
