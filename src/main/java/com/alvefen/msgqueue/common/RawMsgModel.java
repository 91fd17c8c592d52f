/*
 * Defines the singleton entity type for raw messages, with one required msgData attribute of
 * byte-array type. init adds text entity support and message entity support with its own
 * MsgQueueKey. The attribute is carried in message value slot 1 by the byte-array codec and is
 * rendered as text using the b64url text value type.
 */
package com.alvefen.msgqueue.common;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.DataCodecs;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.handler.ValueRequired;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.entity.attr.TextValueAttributeType;
import com.alvefen.msgqueue.MsgQueueKey;
import com.alvefen.msgqueue.entity.MsgEntityType;
import com.alvefen.msgqueue.entity.attr.MsgValueAttributeType;

public class RawMsgModel extends EntityType {
	public static final RawMsgModel type = new RawMsgModel();
	
	private RawMsgModel() {
		super(new MultiPartName("samsgqueue","RawMessage"));
	}

	@Override
	protected void init() {
		include(TextEntityType.support())
			.include(MsgEntityType.support(new MsgQueueKey(11L)));
	}
		
	public final AttributeType<ByteArray> msgData  = addAttribute("msgData",ByteArray.rawType)
			.include(ValueRequired.support)
			.include(MsgValueAttributeType.support(1,ByteArray.rawType,DataCodecs.byteArray))
			.include(TextValueAttributeType.support(TextValueTypes.b64url));
	
}
