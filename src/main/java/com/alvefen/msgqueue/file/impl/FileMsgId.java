/*
 * Identifies one message in a file-based queue by sequence number, file number, byte offset and
 * optional length, and keeps a compact encoding of those values as an immutable byte array. The
 * package-private constructor builds the encoding from the numbers, while the public ones parse it
 * back from bytes or a base64url string, and the registered type converts between the id and those
 * forms. Ordering, equality and hashing all use only the sequence number. Three sentinel ids,
 * head, last and tail, mark fixed positions in that order.
 */
package com.alvefen.msgqueue.file.impl;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.data.bytereader.ByteArrayReader;
import com.alvefen.core.serialization.json.JsonPrimitiveTypes;
import com.alvefen.core.serialization.xml.XmlPrimitiveTypes;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.DebugString;
import com.alvefen.core.util.StringHelper;
import com.alvefen.msgqueue.MsgQueueCatalog;

import java.util.Collections;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FileMsgId
        implements Comparable<FileMsgId>, Typed<SimpleJavaType<FileMsgId>> {
    /**
     * String targets use the base64url text of the encoding and byte-array targets use the bytes
     * directly, so either form round-trips through the matching constructor.
     */
    @ClassType
    public static final @NonNull SimpleJavaType<FileMsgId> type = SimpleJavaType.builder(MsgQueueCatalog.model, FileMsgId.class, Collections.emptyList())
            .convertsTo((c, k, v) -> v.encoded().base64UrlEncode(),
                    JsonPrimitiveTypes.string, XmlPrimitiveTypes.string, Types.string)
            .convertsFrom((c, k, v) -> new FileMsgId(v),
                    JsonPrimitiveTypes.string, XmlPrimitiveTypes.string, Types.string)
            .convertsTo((c, k, v) -> v.encoded(), Types.byteArray)
            .convertsFrom((c, k, v) -> new FileMsgId(v), Types.byteArray)
            .register();

    private final @NonNull ByteArray encoded;
    private final long seqNo;
    private final long fileNo;
    private final long offset;
    private final int len;

    /**
     * Writes seqNo, fileNo and offset as variable-size longs, then len only when positive; for
     * example (5, 2, 100, 30) encodes four values while (5, 2, 100, 0) encodes three, and a
     * negative len is also left out.
     */
    FileMsgId(long seqNo, long fileNo, long offset, int len) {
        this.seqNo = seqNo;
        this.fileNo = fileNo;
        this.offset = offset;
        this.len = len;
        MutableByteArray msgId = new MutableByteArray();
        msgId.writeVarSizeLong(seqNo);
        msgId.writeVarSizeLong(fileNo);
        msgId.writeVarSizeLong(offset);
        if (len > 0) {
            msgId.writeVarSizeLong(len);
        }
        this.encoded = msgId.toImmutableByteArray();
    }

    public FileMsgId(@NonNull String encoded) {
        this(ByteArray.parseBase64UrlEncoded(encoded));
    }

    public FileMsgId(@NonNull ByteArray encoded) {
        this.encoded = encoded;
        @NonNull ByteArrayReader r = encoded.openReader();
        this.seqNo = CommonUtil.asNonNull(r.readVarSizeLong());
        this.fileNo = CommonUtil.asNonNull(r.readVarSizeLong());
        this.offset = CommonUtil.asNonNull(r.readVarSizeLong());
        // A length is read only when bytes remain after the three required fields, so an id
        // encoded with len 0 decodes back to len 0.
        if (r.bytesRemaining() > 0) {
            this.len = CommonUtil.asNonNull(r.readVarSizeLong()).intValue();
        } else {
            this.len = 0;
        }
    }

    @SuppressWarnings("initialization")
    public static final @NonNull FileMsgId head = new FileMsgId(1, 1, 0, 0) {
        @Override
        public @NonNull String toString() {
            return "head";
        }

        @Override
        public @NonNull DebugString toDebugString() {
            return new DebugString(FileMsgId.class.getSimpleName() + "[head]");
        }
    };
    @SuppressWarnings("initialization")
    public static final @NonNull FileMsgId last = new FileMsgId(Long.MAX_VALUE - 1, Long.MAX_VALUE, 0, 0)  {
        @Override
        public @NonNull String toString() {
            return "last";
        }

        @Override
        public @NonNull DebugString toDebugString() {
            return new DebugString(FileMsgId.class.getSimpleName() + "[last]");
        }
    };
    @SuppressWarnings("initialization")
    public static final @NonNull FileMsgId tail = new FileMsgId(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, 0) {
        @Override
        public @NonNull String toString() {
            return "tail";
        }

        @Override
        public @NonNull DebugString toDebugString() {
            return new DebugString(FileMsgId.class.getSimpleName() + "[tail]");
        }
    };


    @Override
    public @NonNull SimpleJavaType<FileMsgId> type() {
        return type;
    }

    public long seqNo() {
        return seqNo;
    }

    public long fileNo() {
        return fileNo;
    }

    public long offset() {
        return offset;
    }

    public int messageLength() {
        return len;
    }

    public @NonNull ByteArray encoded() {
        return encoded;
    }

    /**
     * Guesses the following id: with a known length the next record starts at offset + len in the
     * same file, e.g. (6, 2, 100, 30) gives (7, 2, 130, 0); with no length the offset falls back
     * to 0. Either way the new id's length is 0.
     */
    public @NonNull FileMsgId estNextMsgId() {
        if (len != 0) {
            return new FileMsgId(seqNo + 1, fileNo, offset + len, 0);
        } else {
            return new FileMsgId(seqNo + 1, fileNo, 0, 0);
        }
    }

    @Override
    public @NonNull String toString() {
        return encoded.base64UrlEncode();
    }

    public @NonNull DebugString toDebugString() {
        return new StringHelper(this.getClass())
                .append(encoded.base64UrlEncode())
                .append("seq", seqNo)
                .append("fileNo", fileNo)
                .append("offset", offset)
                .append("len", len, len > 0)
                .toDebugString();
    }

    @Override
    public int hashCode() {
        // Equality is by sequence number only, so the hash must be too
        return Long.hashCode(seqNo);
    }

    @SuppressWarnings("nullness")
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof FileMsgId) {
            @NonNull FileMsgId comp = (FileMsgId) obj;
            // Ids with the same sequence number are equal even when file, offset or length differ.
            return seqNo == comp.seqNo;
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(@NonNull FileMsgId o) {
        return Long.compare(seqNo, o.seqNo);
    }
}
