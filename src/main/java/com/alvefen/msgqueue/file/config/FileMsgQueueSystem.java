/*
 * Wraps an entity of FileMsgQueueSystemModel.entityType, reading its name and directory attributes
 * through the actor context, and registers this class as the wrapper type for that entity type
 * with its constructor as the factory. main is a command-line probe that looks up one raw property
 * and prints it.
 */
package com.alvefen.msgqueue.file.config;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.StringHelper;

import java.io.File;

import org.checkerframework.checker.nullness.qual.NonNull;

public class FileMsgQueueSystem
extends EntityWrapper {
    @ClassType
    public static final @NonNull EntityWrapperType<FileMsgQueueSystem> type = EntityWrapperType.builder(FileMsgQueueSystem.class, FileMsgQueueSystemModel.entityType, FileMsgQueueSystem::new)
            .register();

    protected FileMsgQueueSystem(@NonNull ActorContext ctx, @NonNull Entity entity) {
        super(ctx, entity);
    }

    @Override
    public @NonNull String toString() {
        return new StringHelper(type).append(name()).append(directory()).toString();
    }

    protected @NonNull String name() {
        // Both accessors read through ctx, the context handed to the constructor, and return the
        // attribute's valid value from it.
        return this.getAttribute(FileMsgQueueSystemModel.name).getValidValue(ctx);
    }

    protected @NonNull File directory() {
        return this.getAttribute(FileMsgQueueSystemModel.directory).getValidValue(ctx);
    }

    public static void main(String[] parms) {
        // The context is closed by try-with-resources once the property has been printed, even if
        // the lookup throws.
        try (final @NonNull ActorContext ctx = ActorContext.toCommandLineContext()) {
            Object msgQueue = ctx.properties().getRawProperty(ctx, MultiPartName.valueOf("Core.msgQueues.testMsgQueue"));
            System.out.println(msgQueue);
        }
    }
}
