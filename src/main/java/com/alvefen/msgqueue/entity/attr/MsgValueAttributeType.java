/*
 * Supplies the message-queue facet for attributes whose value travels as one encoded field. The
 * facet holds the numeric id, a BytesCodec, and an AttributeWrapperType that maps the attribute's
 * type AT onto the coded type WT. While an AttributeType is being built, the static support
 * builders create this facet, attach it and register the id as a key. toValueFacet then makes a
 * MsgValueAttribute for an attribute, and that attribute uses codec and attrWrapperType when it
 * writes or reads messages. The named helpers pair common wrapper types with codecs.
 */
package com.alvefen.msgqueue.entity.attr;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.BytesCodec;
import com.alvefen.core.data.int8.codec.DataCodecs;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.msgqueue.entity.MsgAttributeType;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MsgValueAttributeType<@NonNull WT,@NonNull AT>
  extends MsgAttributeType<MsgValueAttribute<WT,AT>>
{
  @SuppressWarnings("rawtypes")
  public static final JavaType<MsgValueAttributeType<@NonNull Object,@NonNull Object>> rawType
      = JavaType.forClass(MsgValueAttributeType.class);
  
  /**
   * Facet key filed under MsgAttributeType.facetKey that links the raw facet type to the raw
   * MsgValueAttribute type. The double casts add the generic arguments that the raw class literals
   * cannot carry.
   */
  @SuppressWarnings("unchecked")
  public static final
  @NonNull AttributeFacetKey<@NonNull Object,
      @NonNull MsgValueAttributeType<@NonNull Object,@NonNull Object>,
      @NonNull MsgValueAttribute<@NonNull Object,@NonNull Object>>
      facetKey
      = new AttributeFacetKey<>(MsgAttributeType.facetKey,rawType,
          (JavaType<MsgValueAttribute<@NonNull Object,@NonNull Object>>)
              (JavaType<?>)MsgValueAttribute.rawType,
          null);
  
  /**
   * Turns WT values into bytes and back; MsgValueAttribute uses it for the length-prefixed
   * payload.
   */
  protected final @NonNull BytesCodec<WT> codec;
  protected final @NonNull AttributeWrapperType<WT,AT> attrWrapperType;
  
  /**
   * Private, so instances come only from the support builders, which also add the facet and the id
   * key.
   */
  private MsgValueAttributeType(@NonNull AttributeType<AT> attrType,int id,
      @NonNull Type<WT> wrapperType,
      @NonNull BytesCodec<WT> codec)
  {
    super(attrType,id);
    this.codec = codec;
    this.attrWrapperType = new AttributeWrapperType<WT,AT>(attrType,wrapperType);
  }

  @Override
  public @NonNull JavaType<MsgValueAttributeType<WT, AT>> type()
  {
    return (JavaType<MsgValueAttributeType<WT, AT>>)(JavaType<?>)rawType;
  }

  @Override
  public @NonNull AttributeFacetKey<@NonNull Object,
    @NonNull MsgValueAttributeType<WT,AT>,
    @NonNull MsgValueAttribute<WT,AT>> 
  facetKey()
  {
    return (AttributeFacetKey<@NonNull Object,
        @NonNull MsgValueAttributeType<WT,AT>,
        @NonNull MsgValueAttribute<WT,AT>>
    )(AttributeFacetKey<?,?,?>)facetKey;
  }

  @Override
  public @Nullable MsgValueAttribute<WT, AT> 
  toValueFacet(@NonNull Attribute<@NonNull Object> attr)
  {
    // Each call builds a new MsgValueAttribute over the given attribute; the cast relies on that
    // attribute holding AT values.
    return new MsgValueAttribute<>(this,(Attribute<AT>)(Attribute<?>)attr);
  }
  
  /**
   * Builder for attributes whose own value type is encoded directly, so WT and AT are both T, and
   * the wrapper type is the attribute's valueType().
   */
  public static final <@NonNull T>
  AttributeTypeBuilder.TypedAttributeTypeBuilder<T>
  support(int id,@NonNull BytesCodec<T> codec)
  {
    return new AttributeTypeBuilder.TypedAttributeTypeBuilder<T>()
    {

      @Override
      public void build(
          @NonNull AttributeType<T> attrType)
      {
        @NonNull
        MsgValueAttributeType<T,T> msgAttrType
            = new MsgValueAttributeType<>(attrType,id,attrType.valueType(),
                codec);
        attrType.addFacet(msgAttrType);
        attrType.addKeys(id);
      }

    };
  }
  
  /**
   * Builder for attributes stored as AT but encoded as WT; wrapType tells the AttributeWrapperType
   * which type the codec sees.
   */
  public static <@NonNull AT,@NonNull WT>
  AttributeTypeBuilder.TypedAttributeTypeBuilder<AT>
  support(int id,@NonNull Type<WT> wrapType,@NonNull BytesCodec<WT> codec)
  {
    return new AttributeTypeBuilder.TypedAttributeTypeBuilder<AT>()
    {

      @Override
      public void build(@NonNull AttributeType<AT> attrType)
      {
        @NonNull MsgValueAttributeType<WT,AT> msgAttrType
            = new MsgValueAttributeType<>(attrType,id,wrapType,codec);
        attrType.addFacet(msgAttrType);
        attrType.addKeys(id);
      }

    };
  }
  
  public static 
  AttributeTypeBuilder.TypedAttributeTypeBuilder<@NonNull Instant>
  instantSupport(int id)
  {
    // An Instant attribute is carried as a 64-bit integer wrapper type and encoded with the
    // variable-length int64 codec.
    return support(id,JavaTypes.int64,NumberCodecs.varLenInt64);
  }
  
  public static 
  AttributeTypeBuilder.TypedAttributeTypeBuilder<@NonNull ? extends @NonNull ByteArray>
  byteArraySupport(int id)
  {
    // Byte arrays go through DataCodecs.byteArray, and writeMessage adds its own length prefix
    // around the result.
    return support(id,ByteArray.rawType,DataCodecs.byteArray);
  }
  
  public static 
  AttributeTypeBuilder.TypedAttributeTypeBuilder<@NonNull String>
  stringSupport(int id)
  {
    // Strings are encoded as UTF-8 bytes, and writeMessage then puts their length in front of
    // them.
    return support(id,JavaTypes.string,TextCodec.utf8);
  }
  
  public static 
  AttributeTypeBuilder.TypedAttributeTypeBuilder<@NonNull Integer>
  int32Support(int id)
  {
    // Integers are carried as the 32-bit integer type and use the variable-length int32 codec.
    return support(id,JavaTypes.int32,NumberCodecs.varLenInt32);
  }
}
