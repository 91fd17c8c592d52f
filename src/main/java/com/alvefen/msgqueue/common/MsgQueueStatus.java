/*
 * Enumerates four queue states, open, closed, complete and broken, and exposes an EnumType that
 * registers its own MsgQueueKey and converts each constant by its name for text, database and Java
 * string forms.
 */
package com.alvefen.msgqueue.common;

import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;
import com.alvefen.msgqueue.MsgQueueKey;
import com.alvefen.support.db.entity.DbValueTypes;

public enum MsgQueueStatus implements Typed<MsgQueueStatus> {
	open,
	closed,
	complete,
	broken,
	;
	
	public static final EnumType<MsgQueueStatus> type = EnumType.forEnumClass(MsgQueueStatus.class)
			.addKey(new MsgQueueKey(2L))
			.converter(Enum::name,TextValueTypes.string,DbValueTypes.string,JavaTypes.string);

	@Override
	public EnumType<MsgQueueStatus> type() {
		return type;
	}
}
