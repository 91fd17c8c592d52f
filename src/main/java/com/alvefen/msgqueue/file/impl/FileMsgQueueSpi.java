/*
 * Derives a queue's on-disk paths from one directory: a single header file named after the queue
 * plus numbered data files, and carries the size limit for data files.
 */
package com.alvefen.msgqueue.file.impl;

import com.alvefen.core.system.ActorContext;
import com.alvefen.msgqueue.MsgQueueSpi;

import java.io.File;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;

class FileMsgQueueSpi extends MsgQueueSpi {
    private final @NonNull File dir;

    private final int maxDataFileLen;

    FileMsgQueueSpi(@NonNull ActorContext ctx, @NonNull File dir, @NonNull String queueName, @Positive int maxDataFileLen) {
        super(ctx, queueName);
        // Requires at least 1 MiB, checked only when assertions are enabled.
        assert(maxDataFileLen >= 1024*1024);
        this.dir = dir;
        this.maxDataFileLen = maxDataFileLen;
    }

    public @NonNull File headerFile() {
        return new File(dir, queueName() + ".queue");
    }

    public @NonNull File dataFile(@NonNull long fileNo) {
        // The file number becomes zero-padded lowercase hex, so fileNo 26 gives
        // "name_0000001a.qdata".
        return new File(dir, String.format("%s_%08x.qdata", queueName(), fileNo));
    }

    public int maxDataFileLen() {
        return maxDataFileLen;
    }
}
