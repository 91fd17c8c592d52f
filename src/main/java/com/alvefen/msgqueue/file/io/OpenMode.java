/*
 * Pairs each way of opening a file with the memory-map mode and the channel open options to use.
 * Each constant stores its mapping mode and open-option list at construction, and both are exposed
 * as public final fields.
 */
package com.alvefen.msgqueue.file.io;

import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum OpenMode {
    readOnly(FileChannel.MapMode.READ_ONLY, StandardOpenOption.READ),
    write(FileChannel.MapMode.READ_WRITE, StandardOpenOption.READ, StandardOpenOption.WRITE),
    /**
     * Only this constant adds CREATE_NEW, so opening fails if the file already exists; the other
     * two need an existing file.
     */
    createNew(FileChannel.MapMode.READ_WRITE, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW);
    
    public final FileChannel.@NonNull MapMode mapMode;
    public final @NonNull OpenOption @NonNull[] openOptions;
    
    private OpenMode(FileChannel.@NonNull MapMode mode, @NonNull OpenOption @NonNull ...openOptions) {
        this.mapMode = mode;
        this.openOptions = openOptions;
    }

}
