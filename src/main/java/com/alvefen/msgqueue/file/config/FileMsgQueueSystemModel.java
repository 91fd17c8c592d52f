/*
 * Declares the entity type for a file message-queue system in MsgQueueCatalog, with a short-key
 * string attribute name and a file attribute directory serialized under "dir", both introduced at
 * MsgQueueVersion.v1_0_0.
 */
package com.alvefen.msgqueue.file.config;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.serialization.ssd.SsdShortKey;
import com.alvefen.core.serialization.ssd.SsdSimpleAttribute;
import com.alvefen.core.serialization.ssd.SsdSimpleEntity;
import com.alvefen.core.type.Types;
import com.alvefen.msgqueue.MsgQueueCatalog;
import com.alvefen.msgqueue.MsgQueueVersion;

import java.io.File;

import org.checkerframework.checker.nullness.qual.NonNull;

@SuppressWarnings("unqualified-field-access")
public class FileMsgQueueSystemModel {
    @ClassType
    public static final @NonNull EntityType entityType = MsgQueueCatalog.catalog.builder()
            .addEntity(FileMsgQueueSystemModel.class)
            .include(SsdSimpleEntity.support())
            .declaration(FileMsgQueueSystemModel.class, "entityType")
            .typeBeingBuilt();
    /**
     * Static fields initialize in textual order, so entityType must stay above the attribute
     * declarations that call its builder.
     */
    public static final @NonNull AttributeType<@NonNull String> name = entityType.builder()
            .addAttribute("name", Types.string, MsgQueueVersion.v1_0_0)
            .include(SsdShortKey.support())
            .register();
    public static final @NonNull AttributeType<@NonNull File> directory = entityType.builder()
            .addAttribute("directory", Types.javaFile, MsgQueueVersion.v1_0_0)
            .include(SsdSimpleAttribute.support("dir"))
            .register();

    static {
        // This block runs after both attribute fields are set, so this final register call on the
        // entity type's builder comes after the attributes are registered.
        entityType.builder()
                .register();
    }
}
