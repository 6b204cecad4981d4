/*
 * Holds the facets of one type together with the type's label, in insertion order. FacetList adds
 * and removes facets here as they arrive.
 */
package com.jalsarex.jahia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Regroupe l'ensemble des facets associées à un type
 */
public class TypeFacetList implements Serializable {
	private String type;
	private String typeLabel;
	private List<Facet> facets;

	public TypeFacetList(String type, String typeLabel) {
		this.type = type;
		this.typeLabel = typeLabel;
		facets = new ArrayList<Facet>();
	}

	public String getType() {
		return type;
	}

	public String getTypeLabel() {
		return typeLabel;
	}

	public void add(Facet facet) {
		facets.add(facet);
	}

	/**
	 * Removes the first element that equals the facet.
	 */
	public void remove(Facet facet) {
		facets.remove(facet);
	}

	/**
	 * Returns the live list, so callers' changes show up here.
	 */
	public List<Facet> getFacets() {
		return facets;
	}
}
