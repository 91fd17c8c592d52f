/*
 * Checks three things about MsgId. Its text form parses back to the same four parts, and "head",
 * "last" and "tail" parse to the shared sentinel instances. A trailing "+" gives the next id: uid
 * 5 becomes 6, group stays 2, offset becomes 100 + 20 = 120, and scale is 0.
 */
package com.alvefen.msgqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class MsgIdTest {

	@Test
	void textRoundTripKeepsEveryPartAndSentinelsAndPlusGiveTheirIds() {
		MsgId id = new MsgId(5, 2, 100, 20);
		String text = id.toString();

		MsgId back = MsgId.valueOf(text);
		assertEquals(5, back.uniqueId());
		assertEquals(2, back.groupNo());
		assertEquals(100, back.offset());
		assertEquals(20, back.scale());

		assertSame(MsgId.head, MsgId.valueOf("head"));
		assertSame(MsgId.last, MsgId.valueOf("last"));
		assertSame(MsgId.tail, MsgId.valueOf("tail"));

		MsgId next = MsgId.valueOf(text + "+");
		assertEquals(6, next.uniqueId());
		assertEquals(2, next.groupNo());
		assertEquals(120, next.offset());
		assertEquals(0, next.scale());
	}
}
