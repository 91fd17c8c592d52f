/*
 * Marker interfaces for generated wrapper classes; MsgEntityNature exposes the wrapped entity's
 * message facet.
 */
package com.alvefen.msgqueue.entity;

import com.alvefen.core.type.JavaType;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface MsgNature {
    public static interface MsgEntityNature extends MsgNature {
        
        public static final @NonNull JavaType<MsgEntityNature> type =
                JavaType.forClass(MsgEntityNature.class);
        
        
        
        /**
         * Generated wrappers implement this by fetching the facet through MsgEntityType.facetKey.
         */
        public @NonNull MsgEntity toMsgEntity();
    }
    
    public static final @NonNull JavaType<MsgNature> type =
            JavaType.forClass(MsgNature.class);
}
