/*
 * Enumerates the two control kinds, created and complete, and exposes an EnumType built from the
 * enum class that registers its own MsgQueueKey and converts each constant by its name for text,
 * database and Java string forms.
 */
package com.alvefen.msgqueue.common;

import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;
import com.alvefen.msgqueue.MsgQueueKey;
import com.alvefen.support.db.entity.DbValueTypes;

public enum MsgQueueControl implements Typed<MsgQueueControl> {
	created,
	complete,
	;
	
	public static final EnumType<MsgQueueControl> type = EnumType.forEnumClass(MsgQueueControl.class)
			.addKey(new MsgQueueKey(3L))
			.converter(Enum::name,TextValueTypes.string,DbValueTypes.string,JavaTypes.string);
	
	@Override
	public EnumType<MsgQueueControl> type() {
		return type;
	}
}
