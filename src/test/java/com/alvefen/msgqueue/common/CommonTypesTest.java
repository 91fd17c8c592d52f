/*
 * Checks the shared message types. RawMsg and control records survive a MsgEntity encode and
 * decode round trip. The catalog maps each numeric MsgQueueKey to its type instance. MsgId
 * converts to and from strings and byte arrays through the type system. Every fixed filter answers
 * as its name says.
 */
package com.alvefen.msgqueue.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueueCatalog;
import com.alvefen.msgqueue.MsgQueueKey;
import com.alvefen.msgqueue.entity.MsgEntity;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommonTypesTest {
	private final ActorContext ctx = ActorContext.toCommandLineContext();

	@Test
	void rawMsgSurvivesEncodeAndDecodeAndShowsItsBytesAsBase64url() throws Exception {
		ByteArray bytes = ByteArray.valueOf(TextCodec.hexString, "fbff00");
		RawMsg raw = new RawMsg(ctx, bytes);
		RawMsg back = new RawMsg(ctx, MsgEntity.decode(ctx, raw.toMsgEntity().encode(ctx)).toEntity());
		assertEquals(raw, back);
		assertEquals(bytes, back.getMsgData());
		// The three bytes fb ff 00 split into the 6-bit groups 62, 63, 60 and 0, which base64url
		// writes as "-_8A"; the full text form is passed as the failure message.
		assertTrue(raw.toTextEntity().toString().contains("msgData: -_8A"), raw.toTextEntity().toString());
	}

	@Test
	void controlRecordKeepsKindAndGivenTimestampThroughEncodeAndDecode() throws Exception {
		// The timestamp 1234567 is given explicitly so the decoded record can be compared against
		// a known value.
		MsgQueueControlRecord record = new MsgQueueControlRecord(ctx).setup(MsgQueueControl.complete, 1234567L);
		MsgQueueControlRecord back = new MsgQueueControlRecord(ctx,
				MsgEntity.decode(ctx, record.toMsgEntity().encode(ctx)).toEntity());
		assertEquals(record, back);
		assertEquals(MsgQueueControl.complete, back.control());
		assertEquals(1234567L, back.timestamp());
	}

	@Test
	void catalogRegistersTheQueueTypesByKeyAndMsgIdConversionsRun() {
		// Reading the catalog's static field first makes the JVM initialise that class before the
		// type system is queried by key.
		assertNotNull(MsgQueueCatalog.catalog);
		TypeSystem types = TypeSystem.defaultTypeSystem;
		assertSame(MsgId.type, types.tryGetType(new MsgQueueKey(1)));
		assertSame(MsgQueueStatus.type, types.tryGetType(new MsgQueueKey(2)));
		assertSame(MsgQueueControl.type, types.tryGetType(new MsgQueueKey(3)));
		assertSame(MsgQueueControlModel.type, types.tryGetType(new MsgQueueKey(10)));
		assertSame(RawMsgModel.type, types.tryGetType(new MsgQueueKey(11)));

		MsgId id = new MsgId(7, 1, 40, 12);
		String text = MsgId.type.convert(ctx, id, JavaTypes.string);
		assertEquals(id.toString(), text);
		assertEquals(40, JavaTypes.string.convert(ctx, text, MsgId.type).offset());
		ByteArray encoded = MsgId.type.convert(ctx, id, ByteArray.rawType);
		assertEquals(12, ByteArray.rawType.convert(ctx, encoded, MsgId.type).scale());
	}

	@Test
	void fixedFiltersAnswerAsNamedForAnyTypeAndValue() throws Exception {
		for (MsgQueueFilter.MsgQueueFixedFilter filter : MsgQueueFilter.MsgQueueFixedFilter.values()) {
			// A constant whose name ends in "All" must answer the response named without that
			// suffix. This holds for a RawMsg type check and for value checks on null, a string
			// and an integer alike.
			String name = filter.name().replace("All", "");
			for (Object value : Arrays.asList(null, "text", 5)) {
				assertEquals(name, filter.checkType(RawMsgModel.type).name());
				assertEquals(name, filter.checkValue(MsgQueueStatus.type, value).name());
			}
		}
	}
}
