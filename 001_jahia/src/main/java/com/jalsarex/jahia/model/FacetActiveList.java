/*
 * Holds the facets a user has selected, parsed from one URL parameter of type|||value|||label
 * triples. Each triple is stored under the key type_value: its value and label go in two maps, and
 * the key is added to its type's list in a TreeMap sorted by facetOrder. The link methods
 * re-encode the stored triples with one facet added or removed. fillSearchModel and getConstraints
 * turn the same data into store search fields and query constraints.
 */
package com.jalsarex.jahia.model;

import com.jalsarex.jahia.taglib.FacetsQueryTagLib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.QueryObjectModelConstants;

import org.apache.commons.lang.StringUtils;
import org.jahia.utils.Url;

/**
 * Objets les facettes actives sélectionnées par l'utilisateur
 */
public class FacetActiveList implements Serializable {

	/**
	 * Map facetValueByKey est un Map permettant de retrouver la valeur d'une facette à partir de sa clé
	 */
	private Map<String, String> facetValueByKey;
	/**
	 * Label of each facet, under the same type_value key as facetValueByKey. The constructor fills
	 * both maps together, so they always share their keys.
	 */
	private Map<String, String> facetValueLabelByKey;

	/**
	 * Map facetsKeysByType est un Map permettant de retrouver la liste des clés de facettes appartenant à un Type
	 */
	private Map<String, List<String>> facetsKeysByType;

	/**
	 * Ordre d'affichage de facetOrder
	 */
	private List<String> facetOrder = Arrays.asList(FacetList.TYPE_CATEGORY, FacetList.TYPE_BRAND, FacetList.TYPE_FEATURE_PREFIX, FacetList.TYPE_PRICE, FacetList.TYPE_TAG, FacetList.TYPE_NOTATION, FacetList.TYPE_VARIATION_PREFIX);

	/**
	 * Comparateur de cles
	 */
	public static class FacetTypeComparator implements Comparator<String>, Serializable {
		/**
		 * Keeps the list it was given. A later setFacetOrder does not reach this comparator, so a
		 * TreeMap already built with it keeps its order.
		 */
		private final List<String> facetOrder;

		public FacetTypeComparator(List<String> facetOrder) {
			this.facetOrder = facetOrder;
		}

		public int compare(String o1, String o2) {
            // Sorts by position in facetOrder and breaks ties with plain string order. This
            // happens, for example, when two feature types share the feature prefix position. Zero
            // is returned only for equal strings, so the TreeMap never merges two distinct types.
            int r = (findIndex(o1) - findIndex(o2));
            if (r == 0) {
                return o1.compareTo(o2);
            }
            return r;
		}

        /**
         * Uses the exact position first, or else the position of the last entry the type starts
         * with, because the loop does not stop at a match. With the default order, a feature type
         * scores 2 and a variation type scores 6. A type that matches nothing scores -1 and sorts
         * before all known types.
         */
        private int findIndex(String o1) {
            int l1 = facetOrder.indexOf(o1);
            if (l1 == -1)  {
                for (String s : facetOrder) {
                    if (o1.startsWith(s)) l1 = facetOrder.indexOf(s);
                }
            }
            return l1;
        }
    }

	/**
	 * Constructeur
	 *
	 * @param paramQuery
	 */
	public FacetActiveList(String paramQuery) {
		facetValueByKey = new HashMap<String, String>();
		facetValueLabelByKey = new HashMap<String, String>();
		// Uses the default facetOrder, because the field initializer runs before this line.
		// Iteration in this order fixes the order of triples in links and of features in
		// fillSearchModel.
		facetsKeysByType = new TreeMap<String, List<String>>(new FacetTypeComparator(facetOrder));
		if (StringUtils.isNotBlank(paramQuery)) {
			// The parameter holds flat triples type|||value|||label. For example, "T|||v|||L"
			// gives the key "T_v". Empty parts are kept, and an incomplete last triple is ignored.
			String[] q = Url.decodeUrlParam(paramQuery).split("\\|\\|\\|", -1);
			// If the same type and value appear twice, the second triple overwrites the label, but
			// its key is added to the type's list again.
			for (int i = 0; i + 2 < q.length; i = i + 3) {
				String type = q[i];
				String value = q[i + 1];
				String valueLabel = q[i + 2];
				String facetKey = type + "_" + value;
				facetValueByKey.put(facetKey, value);
				facetValueLabelByKey.put(facetKey, valueLabel);
				if (!(facetsKeysByType.containsKey(type))) {
					facetsKeysByType.put(type, new ArrayList());
				}
				List<String> facetKeys = facetsKeysByType.get(type);
				facetKeys.add(facetKey);
			}
		}
	}

	public boolean isEmptyList() {
		return facetValueByKey.isEmpty();
	}

	/**
	 * Retourne l'URL des parametres sans les facettes de même type
	 */
	public String getActiveFacetLink(String type, String value, String valueLabel, boolean multiple) {
		// Rebuilds the triples of every active facet, skipping all facets of the same type unless
		// multiple is true, then appends the new facet last. Example: with brand b1 and tag t1
		// active, a non-multiple brand b2 link keeps the tag triple, then adds b2.
		List l = new ArrayList();
		for (Map.Entry<String, List<String>> entry : facetsKeysByType.entrySet()) {
			if (entry.getKey().equals(type) && !multiple) {
				continue;
			}
			for (String facetKey : entry.getValue()) {
				l.add(entry.getKey());
				l.add(facetValueByKey.get(facetKey));
				l.add(facetValueLabelByKey.get(facetKey));
			}
		}
		l.add(type);
		l.add(value);
		l.add(valueLabel);
		return Url.encodeUrlParam(StringUtils.join(l, "|||"));
	}

	/**
	 * Retourne l'URL des parametres des facettes en supprimant la valeur passée en parametre
	 */
	public String getUnactiveFacetLink(String type, String value) {
		// Keeps every triple except those whose type and value both match. If nothing is left, an
		// empty string is encoded.
		List l = new ArrayList();
		for (Map.Entry<String, List<String>> entry : facetsKeysByType.entrySet()) {
			for (String facetKey : entry.getValue()) {
				if (entry.getKey().equals(type) && facetValueByKey.get(facetKey).equals(value)) {
					continue;
				}
				l.add(entry.getKey());
				l.add(facetValueByKey.get(facetKey));
				l.add(facetValueLabelByKey.get(facetKey));
			}
		}
		return Url.encodeUrlParam(StringUtils.join(l, "|||"));
	}

	/**
	 * Verifie si la facette (et sa valeur) fournie en parametre est active
	 *
	 * @param facet
	 */
	public boolean contains(Facet facet) {
		if (facet != null) {
			// Matches only when facet.getKey() equals one of the type_value keys built in the
			// constructor. A null facet is never active.
			return facetValueByKey.containsKey(facet.getKey());
		}
		return false;
	}

	/**
	 * Tranformer la liste de facette actives en un objet FacetSearchModel destiné à la requête vers le store
	 * @param model
	 */
	public void fillSearchModel(FacetSearchModel model) {
		// Joins each fixed type's values with a pipe, so brands b1 and b2 give b1|b2. Prices use
		// the triple pipe instead. A type with no active facet leaves the model's current value.
		model.setCategoryPath(extractValue(facetsKeysByType.get(FacetList.TYPE_CATEGORY), model.getCategoryPath()));
		model.setBrandId(extractValue(facetsKeysByType.get(FacetList.TYPE_BRAND), model.getBrandId()));
		model.setPriceRange(extractValue(facetsKeysByType.get(FacetList.TYPE_PRICE), model.getPriceRange(), "|||"));
		model.setTags(extractValue(facetsKeysByType.get(FacetList.TYPE_TAG), model.getTags()));
		model.setNotation(extractValue(facetsKeysByType.get(FacetList.TYPE_NOTATION), model.getNotation()));
		List<String> features = new ArrayList<String>();
		List<String> variations = new ArrayList<String>();
		// Turns each feature or variation type into its name without the prefix, three colons and
		// its pipe-joined values, for example color:::red|blue. Several groups are joined with the
		// triple pipe. These lists are never empty, so the null default is never used.
		for (Map.Entry<String, List<String>> entry : facetsKeysByType.entrySet()) {
			if (entry.getKey().startsWith(FacetList.TYPE_FEATURE_PREFIX)) {
				features.add(entry.getKey().substring(FacetList.TYPE_FEATURE_PREFIX.length()) + ":::" + extractValue(entry.getValue(), null));
			} else if (entry.getKey().startsWith(FacetList.TYPE_VARIATION_PREFIX)) {
				variations.add(entry.getKey().substring(FacetList.TYPE_VARIATION_PREFIX.length()) + ":::" + extractValue(entry.getValue(), null));
			}
		}
		model.setFeatures(features.isEmpty() ? model.getFeatures() : StringUtils.join(features, "|||"));
		model.setVariations(variations.isEmpty() ? model.getVariations() : StringUtils.join(variations, "|||"));
	}

    /**
     * Starts from a fresh model, so a field is non-null only when an active facet filled it. Each
     * such field becomes one equal-to comparison, and the tags field is queried as tagName.
     */
    public List<Constraint> getConstraints(FacetsQueryTagLib taglib) throws Exception {
        FacetSearchModel model = new FacetSearchModel();
        fillSearchModel(model);
        List<Constraint> list = new ArrayList<Constraint>();
        if (model.getCategoryPath() != null) {
            list.add(taglib.comparison("categoryPath", QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO, model.getCategoryPath()));
        }
        if (model.getBrandId() != null) {
            list.add(taglib.comparison("brandId", QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO, model.getBrandId()));
        }
        if (model.getPriceRange() != null) {
            list.add(taglib.comparison("priceRange", QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO, model.getPriceRange()));
        }
        if (model.getTags() != null) {
            list.add(taglib.comparison("tagName", QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO, model.getTags()));
        }
        if (model.getNotation() != null) {
            list.add(taglib.comparison("notation", QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO, model.getNotation()));
        }
        if (model.getFeatures() != null) {
            list.add(taglib.comparison("feature", QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO, model.getFeatures()));
        }
        if (model.getVariations() != null) {
            list.add(taglib.comparison("variations", QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO, model.getVariations()));
        }
        return list;
    }

	public List<String> getActiveFacetsByKey(String key) {
		if (facetsKeysByType.containsKey(key)) {
			// Takes a type and returns a copy of its key list, which callers may change. An
			// unknown type gets the shared Collections.EMPTY_LIST, which rejects changes.
			return new ArrayList(facetsKeysByType.get(key));
		} else return Collections.EMPTY_LIST;
	}

    public String getFacetValue(String key) {
        return facetValueByKey.get(key);
    }

    public String getFacetValueLabel(String key) {
        return facetValueLabelByKey.get(key);
    }

	private String extractValue(List<String> facetKeys, String defaultValue) {
		return extractValue(facetKeys, defaultValue, "|");
	}

	/**
	 * Returns defaultValue for a null or empty key list. Otherwise it joins the stored values in
	 * list order.
	 */
	private String extractValue(List<String> facetKeys, String defaultValue, String separator) {
		List<String> result = new ArrayList<String>();
		if (facetKeys!=null) {
			for (String key : facetKeys) {
				result.add(facetValueByKey.get(key));
			}
		}
		if (result.size()>0)
			return StringUtils.join(result, separator);
		return defaultValue;
	}

	public List<String> getFacetOrder() {
		return facetOrder;
	}

	/**
	 * Only later readers of getFacetOrder see the change, such as a new FacetList. This object's
	 * TreeMap keeps its constructor-time comparator.
	 */
	public void setFacetOrder(List<String> facetOrder) {
		this.facetOrder = facetOrder;
	}

	public  Set<String> getActiveFacetKeys(){
		// Returns the map's live key view, in hash order rather than facetOrder.
		return facetValueByKey.keySet();
	}

	@Override
	public String toString() {
		return facetValueByKey.values().toString();
	}
}
