/*
 * Heap queue's subclass of MsgQueueSpi; it adds a shortcut that builds a MsgId from the unique id
 * alone and passes zero for the three other parts.
 */
package com.alvefen.msgqueue.heap;

import com.alvefen.core.system.ActorContext;
import com.alvefen.msgqueue.MsgId;
import com.alvefen.msgqueue.MsgQueueSpi;

import org.checkerframework.checker.nullness.qual.NonNull;

public class HeapMsgQueueSpi
    extends MsgQueueSpi {


    public HeapMsgQueueSpi(@NonNull ActorContext ctx, @NonNull String queueName) {
        super(ctx, queueName);
    }

    public @NonNull MsgId toMsgId(long uid) {
        return toMsgId(uid, 0, 0, 0);
    }
}
