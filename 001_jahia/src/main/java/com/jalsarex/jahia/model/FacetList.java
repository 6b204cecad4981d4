package com.jalsarex.jahia.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Classes representant l'ensemble des facettes possibles compte tenu de la requete et des facettes utilisees
 * facetsByType
 *  cle : __STORE_FACET_TYPE_
 *  valeur   : TypeFacetList
 */
public class FacetList implements Serializable {

	public static final String TYPE_CATEGORY = "__STORE_FACET_TYPE_CATEGORY";
	public static final String TYPE_BRAND = "__STORE_FACET_TYPE_BRAND";
	public static final String TYPE_PRICE = "__STORE_FACET_TYPE_PRICE";
	public static final String TYPE_TAG = "__STORE_FACET_TYPE_TAG";
	public static final String TYPE_NOTATION = "__STORE_FACET_TYPE_NOTATION";
	public static final String TYPE_FEATURE_PREFIX = "__STORE_FACET_TYPE_PREFIX_FEATURE_";
	public static final String TYPE_VARIATION_PREFIX = "__STORE_FACET_TYPE_PREFIX_VARIATION_";

	protected Map<String,Facet> facetByKey = new HashMap<String, Facet>();
	protected Map<String,TypeFacetList> facetsByType;

	public FacetList(FacetActiveList listeActive) {
		// Types are iterated in the active list's facet order.
		facetsByType = new TreeMap(new FacetActiveList.FacetTypeComparator(listeActive.getFacetOrder()));
	}

	/**
	 * Ajouter une facet
	 * Si une facette avec la même clé existe, on la supprime et on rajoute la nouvelle facette
	 * @param facet
	 */
	public void add(Facet facet) {
		// Null facets are ignored. Facets with a zero or negative count are also ignored unless
		// they are active.
		if (facet != null && (facet.getCount() > 0 || facet.isActive())) {
			String key = facet.getKey();
			// Removing the old facet under the same key first keeps each key present only once in
			// both maps.
			remove(facetByKey.get(key));
			facetByKey.put(key, facet);
			if (!facetsByType.containsKey(facet.getType())) {
				// The type label comes from the first facet added for that type.
				facetsByType.put(facet.getType(), new TypeFacetList(facet.getType(), facet.getTypeLabel()));
			}
			facetsByType.get(facet.getType()).add(facet);
		}
	}

	/**
	 * Removal from the type list relies on Facet equality.
	 */
	private void remove(Facet facet) {
		if (facet != null) {
			String key = facet.getKey();
			facetByKey.remove(key);
			if (facetsByType.containsKey(facet.getType())) {
				facetsByType.get(facet.getType()).remove(facet);
			}
		}
	}

	public Facet findByKey(String key) {
		return facetByKey.get(key);
	}

	public Collection<TypeFacetList> getFacets() {
		return facetsByType.values();
	}

}
