// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.id.Id;
import com.alvefen.core.system.ActorContext;

import java.util.function.BiFunction;

/** The type of a Java class. */
public class JavaType<T> extends Type<T> {
	private final Class<?> javaClass;

	protected JavaType(Class<?> javaClass) {
		super(MultiPartName.fromFullyQualifiedString(javaClass.getName()));
		this.javaClass = javaClass;
	}

	public static <T> JavaType<T> forClass(Class<? super T> javaClass) {
		return new JavaType<>(javaClass);
	}

	public Class<?> javaClass() {
		return javaClass;
	}

	/** Registers the key for this type in the default type system. */
	public JavaType<T> addKey(Id key) {
		TypeSystem.defaultTypeSystem.registerTypeKeys(this, key);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <R> JavaType<T> convertsTo(Type<R> target, BiFunction<ActorContext, ? super T, ? extends R> converter) {
		convertersTo.put(target, (ctx, value) -> converter.apply(ctx, (T) value));
		return this;
	}

	@SuppressWarnings("unchecked")
	public <S> JavaType<T> convertsFrom(Type<S> source, BiFunction<ActorContext, ? super S, ? extends T> converter) {
		convertersFrom.put(source, (ctx, value) -> converter.apply(ctx, (S) value));
		return this;
	}

	public String codeGenTypeString(int flags) {
		return javaClass.getSimpleName();
	}
}
