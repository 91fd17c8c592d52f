/*
 * Exercises the binary message form of entities through a test entity type with message key 100
 * and six attributes on keys 1 to 6. They use string, int32, instant, byte array, one-byte status
 * and nested raw-entity codecs. sample() fills every attribute and returns the entity's MsgEntity
 * facet; assertSample() checks a decoded entity field by field. The tests round-trip through
 * encode/decode and through the type's codec directly. They also check that a filter can drop a
 * whole message or a single attribute, and that an unknown attribute key fails decoding.
 */
package com.alvefen.msgqueue.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.data.int8.codec.DataCodecs;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.lang.id.Id;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.MsgQueueKey;
import com.alvefen.msgqueue.common.MsgQueueStatus;
import com.alvefen.msgqueue.common.RawMsg;
import com.alvefen.msgqueue.common.RawMsgModel;
import com.alvefen.msgqueue.entity.attr.MsgRawEntityAttributeType;
import com.alvefen.msgqueue.entity.attr.MsgValueAttributeType;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class MsgEntityTest {
	/**
	 * Entity type used only by these tests; init() adds message support under key 100, which is
	 * what lets its entities be encoded as messages.
	 */
	static final class SampleModel extends EntityType {
		static final SampleModel type = new SampleModel();

		private SampleModel() {
			super(new MultiPartName("test", "sample"));
		}

		@Override
		protected void init() {
			include(MsgEntityType.support(new MsgQueueKey(100L)));
		}

		/**
		 * Each attribute is tied to a distinct numeric key, 1 to 6, that identifies it in the
		 * encoded bytes; the last test appends a key outside this set.
		 */
		final AttributeType<String> name = addAttribute("name", JavaTypes.string)
				.include(MsgValueAttributeType.stringSupport(1));
		final AttributeType<Integer> count = addAttribute("count", JavaTypes.int32)
				.include(MsgValueAttributeType.int32Support(2));
		final AttributeType<Instant> when = addAttribute("when", JavaType.forClass(Instant.class))
				.include(MsgValueAttributeType.instantSupport(3));
		final AttributeType<ByteArray> data = addAttribute("data", ByteArray.rawType)
				.include(MsgValueAttributeType.byteArraySupport(4));
		/**
		 * The status enum is written through the int8 codec, as a single byte.
		 */
		final AttributeType<MsgQueueStatus> status = addAttribute("status", MsgQueueStatus.type)
				.include(MsgValueAttributeType.support(5, JavaTypes.int8, NumberCodecs.int8));
		/**
		 * Holds a whole RawMsg entity, encoded as a raw entity inside this one.
		 */
		final AttributeType<Entity> nested = addAttribute("nested", RawMsgModel.type)
				.include(MsgRawEntityAttributeType.support(6));
	}

	private final ActorContext ctx = ActorContext.toCommandLineContext();
	private final SampleModel t = SampleModel.type;
	private final RawMsg nested = new RawMsg(ctx, ByteArray.valueOf(TextCodec.utf8, "inside"));

	private MsgEntity sample() {
		Entity entity = t.instantiate(ctx);
		// The accented character checks that non-ASCII text survives the string codec.
		entity.attribute(t.name).setValue(ctx, "héllo");
		entity.attribute(t.count).setValue(ctx, 42);
		// A millisecond part (123) checks that sub-second precision is kept.
		entity.attribute(t.when).setValue(ctx, Instant.ofEpochMilli(1_700_000_000_123L));
		entity.attribute(t.data).setValue(ctx, ByteArray.valueOf(TextCodec.hexString, "00ff10"));
		entity.attribute(t.status).setValue(ctx, MsgQueueStatus.complete);
		entity.attribute(t.nested).setValue(ctx, nested.toEntity());
		// The MsgEntity facet is the message view of the entity that encode() and writeMessage()
		// are called on.
		return entity.getOrCreateFacet(MsgEntityType.facetKey);
	}

	private void assertSample(Entity back, boolean withCount) {
		assertSame(t, back.type());
		assertEquals("héllo", back.attribute(t.name).getValue(ctx));
		// tryGetValue is used because the element-filter test expects count to come back unset,
		// that is null.
		assertEquals(withCount ? Integer.valueOf(42) : null, back.attribute(t.count).tryGetValue(ctx));
		assertEquals(Instant.ofEpochMilli(1_700_000_000_123L), back.attribute(t.when).getValue(ctx));
		assertEquals(ByteArray.valueOf(TextCodec.hexString, "00ff10"), back.attribute(t.data).getValue(ctx));
		assertEquals(MsgQueueStatus.complete, back.attribute(t.status).getValue(ctx));
		assertEquals(nested, new RawMsg(ctx, back.attribute(t.nested).getValue(ctx)));
	}

	@Test
	void encodeThenDecodeGivesBackEveryValue() throws Exception {
		assertSample(MsgEntity.decode(ctx, sample().encode(ctx)).toEntity(), true);
	}

	@Test
	void entityTypeAsCodecWritesIdAndValuesAndReadsThemBack() throws Exception {
		MsgEntityType codec = t.getOrCreateFacet(MsgEntityType.facetKey);
		ByteArrayBuilder out = new ByteArrayBuilder(64, 4096);
		// writeValue returns true when the filter lets the message through; the rejection test
		// below expects false.
		assertTrue(codec.writeValue(ctx, sample(), out, StreamFilter.acceptAll));
		try (ByteReader in = out.done().openReader()) {
			// The reader confirms the message type, then lets the codec read the values.
			assertEquals(codec.msgType(), in.read(Id.codec));
			assertSample(codec.readValue(ctx, in, StreamFilter.acceptAll).toEntity(), true);
		}
	}

	@Test
	void filterRejectingTheMessageStopsReadAndWrite() throws Exception {
		// Rejects the message at the entity type element, so reading yields null and writing
		// reports false instead of throwing.
		StreamFilter rejectSample = (op, element, before, value) -> element == t ? StreamFilterResponse.rejectMessage
				: StreamFilterResponse.acceptMessage;
		MsgEntity msg = sample();
		assertNull(MsgEntity.readMsgEntity(ctx, msg.encode(ctx), rejectSample));
		assertFalse(msg.writeMessage(ctx, new ByteArrayBuilder(64, 4096), rejectSample));
	}

	@Test
	void attributeRejectedAsElementIsSkippedAndTheOthersDecode() throws Exception {
		// Rejects only the count attribute; reading goes on past its bytes and the other five
		// attributes still decode.
		StreamFilter skipCount = (op, element, before, value) -> element == t.count ? StreamFilterResponse.rejectElement
				: StreamFilterResponse.acceptElement;
		assertSample(MsgEntity.readMsgEntity(ctx, sample().encode(ctx), skipCount).toEntity(), false);
	}

	@Test
	void unknownAttributeKeyFailsAsDecodeFailure() throws Exception {
		ByteArrayBuilder out = new ByteArrayBuilder(64, 4096);
		// A full encoding followed by key 99 and a length-prefixed one-byte value. Decode reads
		// this as one more attribute and, finding none under that key, fails with
		// MsgDecodeFailure.
		out.write(sample().encode(ctx));
		out.write(VariableLengthEncoder.codec, 99L);
		out.write(DataCodecs.varLenByteArray, ByteArray.valueOf(TextCodec.ascii, "x"));
		MsgQueueException e = assertThrows(MsgQueueException.class, () -> MsgEntity.decode(ctx, out.done()));
		assertEquals("MsgDecodeFailure", e.toKey().rootName());
	}
}
