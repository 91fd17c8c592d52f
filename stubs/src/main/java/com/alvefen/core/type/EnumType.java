// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type;

import com.alvefen.core.lang.id.Id;

import java.util.function.Function;

/** The type of an enum class. */
public class EnumType<E extends Enum<E>> extends JavaType<E> {
	private EnumType(Class<E> enumClass) {
		super(enumClass);
	}

	public static <E extends Enum<E>> EnumType<E> forEnumClass(Class<E> enumClass) {
		return new EnumType<>(enumClass);
	}

	@Override
	public EnumType<E> addKey(Id key) {
		super.addKey(key);
		return this;
	}

	/** Registers the same conversion to text for each of the targets. */
	@SafeVarargs
	public final EnumType<E> converter(Function<E, String> toText, Type<String>... targets) {
		for (Type<String> target : targets)
			convertsTo(target, (ctx, value) -> toText.apply(value));
		return this;
	}
}
