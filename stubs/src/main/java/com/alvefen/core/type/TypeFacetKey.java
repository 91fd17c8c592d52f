// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type;

import java.util.function.Function;

/** The key of a type facet TF, whose value facets are VF; the factory, if any, makes a missing one. */
public class TypeFacetKey<TT, V, TF, VF> {
	private final JavaType<TF> facetType;
	private final JavaType<VF> valueFacetType;
	private final Function<? super TT, ? extends TF> factory;

	public TypeFacetKey(JavaType<TF> facetType, JavaType<VF> valueFacetType, Function<? super TT, ? extends TF> factory) {
		this.facetType = facetType;
		this.valueFacetType = valueFacetType;
		this.factory = factory;
	}

	public JavaType<VF> getValueFacetType() {
		return valueFacetType;
	}

	public Function<? super TT, ? extends TF> factory() {
		return factory;
	}

	@Override
	public String toString() {
		return "FacetKey[" + facetType + "]";
	}
}
