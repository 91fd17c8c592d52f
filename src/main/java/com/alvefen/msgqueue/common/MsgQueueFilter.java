/*
 * Declares a two-stage filter over typed values. checkType answers per type with accept, exclude
 * or reject, or with checkValue to defer the decision to checkValue, which answers for a single
 * value. close does nothing by default. The nested enum supplies three constant filters that give
 * matching answers at both stages whatever the input.
 */
package com.alvefen.msgqueue.common;

import com.alvefen.core.type.Type;
import com.alvefen.msgqueue.MsgQueueException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface MsgQueueFilter {

	/**
	 * checkValue is the only constant with no counterpart in CheckValueResponse; it passes the
	 * decision to the value stage.
	 */
	public static enum CheckTypeResponse {
		checkValue,
		accept,
		exclude,
		reject
	}

	public static enum CheckValueResponse {
		accept,
		exclude,
		reject
	}

	public @NonNull CheckTypeResponse checkType(@NonNull Type<?> type)
		throws @NonNull MsgQueueException;

	/**
	 * The value may be null, and implementations must still return a response.
	 */
	public @NonNull CheckValueResponse checkValue(@NonNull Type<?> type,
		@Nullable Object value)
		throws MsgQueueException;

	public default void close()
		throws @NonNull MsgQueueException {}

	/**
	 * Each constant pairs matching answers, so checkType never returns checkValue for these
	 * filters.
	 */
	public static enum MsgQueueFixedFilter
		implements MsgQueueFilter {
		acceptAll(CheckTypeResponse.accept, CheckValueResponse.accept),
		excludeAll(CheckTypeResponse.exclude, CheckValueResponse.exclude),
		rejectAll(CheckTypeResponse.reject, CheckValueResponse.reject);

		private final @NonNull CheckTypeResponse typeResp;
		private final @NonNull CheckValueResponse valueResp;

		private MsgQueueFixedFilter(
			@NonNull CheckTypeResponse typeResp,
			@NonNull CheckValueResponse valueResp) {
			this.typeResp = typeResp;
			this.valueResp = valueResp;
		}

		@Override
		public @NonNull CheckTypeResponse checkType(@NonNull Type<?> type)
			throws @NonNull MsgQueueException {
			return typeResp;
		}

		/**
		 * Ignores both arguments, so a null value gets the same answer as any other.
		 */
		@Override
		public @NonNull CheckValueResponse checkValue(@NonNull Type<?> type,
			@Nullable Object value) {
			return valueResp;
		}

		/**
		 * Holds no resources, so there is nothing to release.
		 */
		@Override
		public void close() {
		}

	}
}
