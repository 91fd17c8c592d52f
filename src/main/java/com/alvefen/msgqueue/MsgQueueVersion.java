/*
 * Defines the message-queue module's version constants, each packed into a single long by
 * Version.makeVersionId and exposed through toLong.
 */
package com.alvefen.msgqueue;

import com.alvefen.core.lang.Version;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class MsgQueueVersion implements Version {
    private final long versionId;

    MsgQueueVersion(int major,int minor,int patch) {
        // Every instance passes the same leading 100, so ids differ only by major, minor and
        // patch.
        versionId = Version.makeVersionId(100, major, minor, patch);
    }

    public long toLong() {
        return versionId;
    }

    public static final @NonNull MsgQueueVersion v0_9_0 = new MsgQueueVersion(0, 9, 0);
    public static final @NonNull MsgQueueVersion v1_0_0 = new MsgQueueVersion(1, 0, 0);
    public static final @NonNull MsgQueueVersion v1_0_1 = new MsgQueueVersion(1, 0, 1);

}
