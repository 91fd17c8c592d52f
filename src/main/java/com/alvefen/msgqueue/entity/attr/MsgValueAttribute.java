/*
 * Encodes and decodes one attribute's value inside a message stream, and asks a StreamFilter
 * before and after it touches the value. writeMessage writes the attribute id as a variable-length
 * number, then the codec bytes of the value with a length prefix. readMessage starts at a
 * variable-length length, then reads or skips that many bytes. Both methods return false only when
 * the filter answers rejectMessage, and both wrap any exception in a MsgQueueException.
 */
package com.alvefen.msgqueue.entity.attr;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.DataCodecs;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.msgqueue.MsgQueueException;
import com.alvefen.msgqueue.entity.MsgAttribute;
import com.alvefen.msgqueue.entity.MsgOperation;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MsgValueAttribute<@NonNull WT,@NonNull AT>
  extends MsgAttribute<WT, AT>
{
  public static final @NonNull JavaType<MsgValueAttribute<@NonNull Object,@NonNull Object>> rawType
      = JavaType.forClass(MsgValueAttribute.class);
  
  /**
   * Passes the type's attrWrapperType to the superclass, so the attribute is seen through the
   * wrapper value type WT that the codec works on.
   */
  MsgValueAttribute(@NonNull MsgValueAttributeType<WT,AT> msgAttrType,
      @NonNull Attribute<@NonNull AT> attr)
  {
    super(msgAttrType,msgAttrType.attrWrapperType,attr);
  }

  @Override
  public final @NonNull MsgValueAttributeType<WT, AT> msgAttrType()
  {
    // The cast holds because the constructor passes a MsgValueAttributeType as msgAttrType.
    return (MsgValueAttributeType<WT, AT>)msgAttrType;
  }

  @Override
  public boolean writeMessage(@NonNull ActorContext ctx,
      @NonNull ByteWriter out,@NonNull StreamFilter filter)
          throws MsgQueueException
  {
    try
    {
      @Nullable WT value = tryGetValue(ctx);
      @NonNull
      StreamFilterResponse checkValue
          = filter.filter(MsgOperation.write,
              this.attrType(),false,value);
      // rejectMessage drops the whole message, so false goes back to the caller.
      if (checkValue==StreamFilterResponse.rejectMessage)
        return false;
      // If the value is null or the filter does not accept it, the attribute is left out of the
      // stream, but the method still returns true.
      if (value!=null && checkValue.accept())
      {
        @NonNull ByteArray encoded
            = this.msgAttrType().codec.toByteArray(value);
        out.write(VariableLengthEncoder.codec,Long.valueOf(this.id()));
        out.write(DataCodecs.varLenByteArray,encoded);
      }
      return true;
    }
    catch (Exception e)
    {
      throw new MsgQueueException(this.attrType().name().prepend(
          "MsgQueueAttribute","decodeFailure"),
          "Failure trying to decode message: "
              + "$[cause]",e);
    }
  }

  @Override
  public boolean readMessage(@NonNull ActorContext ctx,
      @NonNull ByteReader reader,@NonNull StreamFilter filter)
      throws MsgQueueException
  {
    try
    {
      @NonNull StreamFilterResponse checkType
          = filter.filter(MsgOperation.read,this.attrType(),true,
              this.attr());
      if (checkType==StreamFilterResponse.rejectMessage)
        return false;
      
      @Nullable WT value;
      if (reader.hasMore())
      {
        long rawLen = reader.read(VariableLengthEncoder.codec).longValue();
        // The length arrives as a long, but readArray and skip take an int. A value such as
        // 3000000000 is refused here instead of wrapping to a negative int, and the caller sees it
        // as a MsgQueueException.
        if (rawLen<0 || rawLen>Integer.MAX_VALUE)
          throw new IllegalArgumentException(
              "Invalid attribute length: " + rawLen);
        int len = (int)rawLen;
        
        if (checkType.accept())
        {
          @NonNull ByteArray encoded = reader.readArray(len);
          value = encoded.read(this.msgAttrType().codec);
        }
        else
        {
          // Skipping keeps the reader lined up on the next field even though this value is not
          // wanted.
          reader.skip(len);
          value = null;
        }
      }
      else
        value = null;
      
      // If the type is not accepted, the method stops here, so the value filter and setValue are
      // never reached for it.
      if (!checkType.accept())
        return true;
      
      @NonNull StreamFilterResponse checkValue
          = filter.filter(MsgOperation.read,this.attrType(),false,value);
      if (checkValue.accept())
      {
        this.setValue(ctx, value);
        return true;
      }
      // A value that is not accepted stays unset, and the message goes on unless the answer is
      // rejectMessage.
      return (checkValue!=StreamFilterResponse.rejectMessage);
    }
    catch (Exception e)
    {
      throw new MsgQueueException(new MultiPartName("MsgQueueAttribute",
          "decodeFailure"),
          "Failure trying to decode message: "
              + "$[cause]",e);
    }
    
  }
}
