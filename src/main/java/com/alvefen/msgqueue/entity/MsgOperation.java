/*
 * Stream operation kinds passed to StreamFilter by message attributes.
 */
package com.alvefen.msgqueue.entity;

import com.alvefen.core.lang.StreamOperation;

public enum MsgOperation implements StreamOperation {
    read,
    write;
}
