// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;

/** A key for the system's own messages. */
public final class SystemMessageKey extends Id {
	public static final IdType<SystemMessageKey> type = IdType.internalValueOf(1, SystemMessageKey.class,
			r -> new SystemMessageKey(r.read(VariableLengthEncoder.codec)));

	private final long keyValue;

	public SystemMessageKey(long keyValue) {
		this.keyValue = keyValue;
	}

	@Override
	public void writeId(ByteWriter writer) {
		idKey().write(writer);
		writer.write(VariableLengthEncoder.codec, keyValue);
	}

	@Override
	public IdType<SystemMessageKey> type() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SystemMessageKey other && other.keyValue == keyValue;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(keyValue) * 31 + 1;
	}

	@Override
	public String toString() {
		return "SystemMessage[" + keyValue + "]";
	}
}
