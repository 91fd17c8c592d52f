package com.alvefen.msgqueue.codec;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.id.Id;
import com.alvefen.core.system.ActorContext;
import com.alvefen.msgqueue.MsgQueueException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An object implementing this interface can convert a POJO to or from a stream of bytes.
 * Conversion to bytes is controlled by a StreamFilter,
 * so that readers can skip or filter values (e.g. readers don't want to create POJO instances,
 * they simply want to apply the values to update existing POJO objects).
 * 
 * @param <T>
 */
public interface MsgCodec<T> {
	/**
	 * A description of the data format (e.g. record name), used by the reader to confirm it has a
	 * matching type.
	 * 
	 * @return
	 */
	public Id msgType();
	
	/**
	 * Writes the specified object to the specified writer, using the filter to determine what data
	 * is to be written. Values not written to the stream may otherwise have side effects to the
	 * data in the reader environment.
	 * @param ctx
	 * @param obj
	 * @param writer
	 * @param filter
	 * @return
	 */
	public boolean writeValue(ActorContext ctx,T obj,ByteWriter writer,StreamFilter filter)
	throws MsgQueueException;
	
	/**
	 * Reads data from the reader and converts it into a POJO.
	 * Returns a POJO unless the reader includes data that cannot be used
	 *  (e.g. has side effects to environment, but writing to the POJO wouldn't store data).
	 *  
	 * @param ctx
	 * @param reader
	 * @param filter
	 * @return
	 */
	public @Nullable T readValue(ActorContext ctx,ByteReader reader,StreamFilter filter)
	throws MsgQueueException;

}
