// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.type;

/** A facet of a type (TT) that makes one value facet (VF) for each of the type's values (V). */
public abstract class TypeFacet<TT, V, VF> {
	public abstract TypeFacetKey<TT, V, ?, VF> facetKey();

	public abstract VF toValueFacet(V value);

	/** Runs once, when the type completes. */
	protected void process(TypeSystem typeSystem) {
	}
}
