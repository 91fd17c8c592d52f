package com.alvefen.msgqueue.common;

/**
 * Declaration order fixes ordinal() and compareTo() for these constants, so reordering them
 * changes both for any code that relies on them.
 */
public enum MsgQueueFileStatus {
    /**
     *
     * Means that this queue may have more messages added to it. When more messages are added to it, it's status will still be open.
     * It may be manually closed, but once closed it will never be re-opened.
     * New messages need to go into a new file
     *
     */
    open,

    /**
     * Means that this queue is closed, but may not be complete.
     */
    closed,

    /**
     *
     * Means that this queue is not only closed, but all messages
     * that will ever be added to it has been added.  This queue can never be deleted.
     *
     */
    complete,

    /**
     *
     * This file not only might be incomplete, but the tail of the file may contain a partial message.
     * You really need to know what you are doing if you hit this status.
     * In most cases you really need to fix this by zeroing out the tail of the file so that it will be scanned
     * when the queue files are reloaded and mark the file back to closed.
     *
     */
    broken;
}
