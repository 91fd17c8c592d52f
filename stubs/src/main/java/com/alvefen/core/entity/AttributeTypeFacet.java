// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.entity;

import com.alvefen.core.entity.facets.AttributeFacetKey;

/** A facet of an attribute type that makes one value facet VF for each attribute of that type. */
public abstract class AttributeTypeFacet<T, VF> {
	public abstract AttributeFacetKey<T, ?, VF> facetKey();

	public abstract VF toValueFacet(Attribute<T> attr);
}
