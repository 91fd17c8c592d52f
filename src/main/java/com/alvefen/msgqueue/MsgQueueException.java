/*
 * Checked exception for queue failures, keyed by a multi-part name, whose add overrides return
 * this class so that detail calls can be chained.
 */
package com.alvefen.msgqueue;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaCheckedException;
import com.alvefen.core.type.typedkey.TypedValueKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MsgQueueException  extends SaCheckedException {
	private static final long serialVersionUID = 1L;

	public MsgQueueException(@NonNull MultiPartName key, @Nullable String message, @Nullable Throwable cause) {
		super(key, message, cause);
	}

	public MsgQueueException(@NonNull MultiPartName key, @Nullable String message) {
		super(key, message,null);
	}

	/**
	 * The cast narrows the superclass result so that chained add calls keep the MsgQueueException
	 * type.
	 */
	@Override
	public @NonNull MsgQueueException add(@NonNull String key, @Nullable Object value) {
		return (MsgQueueException) super.add(key, value);
	}

	@Override
	public <T> @NonNull MsgQueueException add(@NonNull TypedValueKey<String, T> key, @Nullable T value) {
		// Delegates to the string-key add with the key's value key.
		return add(key.valueKey(),value);
	}
}
