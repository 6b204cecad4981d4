/*
 * Builds the list of search facets shown by a listFacet block and puts it in page scope for the
 * JSP. doStartTag reads the block settings from listFacetNode into a FacetSearchModel and applies
 * the facets selected in the "activefacets" request parameter to it. It then fetches an
 * aggregation result through FacetsClient and turns each bucket group into Facet entries:
 * categories, brands, features, prices, tags, notations and three variation slots. Active facets
 * missing from the results are added back with a count of zero. listFacetNode, var and varActive
 * must be set before doStartTag runs. The FacetList and the FacetActiveList are then stored under
 * var and varActive.
 */
package com.jalsarex.jahia.taglib;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.facets.FacetsClient;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.Facet;
import com.jalsarex.jahia.model.FacetActiveList;
import com.jalsarex.jahia.model.FacetList;
import com.jalsarex.jahia.model.FacetSearchModel;
import com.jalsarex.jahia.util.CFFunctions;
import com.jalsarex.jahia.util.CFRequestContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRValueWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.taglibs.jcr.AbstractJCRTag;
import org.jahia.utils.i18n.Messages;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tag to display all facets managed by a listFacet node
 */
public class FacetsListTagLib extends AbstractJCRTag {

    /**
     * The logger
     */
    protected static final Logger logger = LoggerFactory.getLogger(FacetsListTagLib.class);

    /**
     * Constants for identification of types of facets. These constants must be unique.
     */
    private static final String STORE_FACET = "__STORE_FACET_";
    private static final String STORE_FACET_ACTIVE = "__STORE_FACET_ACTIVE_";

    /**
     * The block configuration
     */
    private JCRNodeWrapper listFacetNode;

    /**
     * For context
     */
    private String var;
    /**
     * Page attribute name that receives the FacetActiveList; var receives the FacetList built from
     * the aggregation.
     */
    private String varActive;

    /**
     * Tag entry point
     */
    public int doStartTag() throws JspException {
        // RepositoryException and JSONException are only logged, so on failure neither page
        // attribute is set and the tag still falls through to super.doStartTag.
        try {
            // Node
            RenderContext renderContext = getRenderContext();

            // Store
            StoreProviderFactory storeProviderFactory = StoreProviderFactory.getInstance();
            // The store client is chosen per site, keyed by the identifier of the site being
            // rendered.
            StoreClient client = storeProviderFactory.getClient(renderContext.getSite().getIdentifier());

            // Current facet search model
            Boolean forSku = getBooleanProperty(listFacetNode, "forSku");
            // A missing forSku property counts as false, which also keeps the notation facets
            // enabled further down.
            boolean isForSku = forSku == null ? false : forSku.booleanValue();
            // Unlike intervalNumber, this property is read without a presence check; if it is
            // absent, JCR throws a RepositoryException and the whole facet list is skipped.
            long priceInterval = listFacetNode.getProperty("store:priceInterval").getLong();
            Long intervalNumber = getLongProperty(listFacetNode, "store:intervalNumber");
            // The parsed active facets feed both the FacetList, which can consult them, and the
            // search model below.
            FacetActiveList activeList = new FacetActiveList(this.pageContext.getRequest().getParameter("activefacets"));
            FacetList list = new FacetList(activeList);
            FacetSearchModel model = buildFacetSearchModel(priceInterval);
            // Must run after buildFacetSearchModel so that the selected facets are added on top of
            // the block's fixed filters before the aggregation is requested.
            activeList.fillSearchModel(model); // Put facet search parameter in search model

            // Facets aggregation
            JsonSource json = FacetsClient.getFacets(client, model, isForSku);

            // Categories
            if (json.get("category", "buckets").isNotNull()) {
                String typeLabel = getResourceBundle("store_facetsList.jsp.label.categories", renderContext);
                JsonSource jsonCategoryBuckets = json.get("category", "buckets");
                // Holds the active keys of this type; each key matched by a returned bucket is
                // removed, so only selections absent from the results remain for addMissingFacets.
                List<String> active = activeList.getActiveFacetsByKey(STORE_FACET + "TYPE_CATEGORY");

                for (int i = 0; i < jsonCategoryBuckets.size(); i++) {
                    JsonSource jsonCategory = jsonCategoryBuckets.get(i);
                    String path = jsonCategory.get("key").getString();
                    long count = jsonCategory.get("doc_count").getLong();
                    // Prefers the label aggregated for the page language ("name_" plus language
                    // code, e.g. "name_fr") and falls back to the language-independent "name"
                    // aggregation.
                    String name = jsonCategory.get("name_" + model.getLang(), "buckets", "key").getString();
                    if (name == null) {
                        name = jsonCategory.get("name", "buckets", "key").getString();
                    }

                    Facet facet = new Facet(STORE_FACET + "TYPE_CATEGORY", typeLabel, path, name, count);
                    facet.setActive(activeList.contains(facet));
                    list.add(facet);
                    active.remove(facet.getKey());
                }

                addMissingFacets(activeList, list, active, STORE_FACET + "TYPE_CATEGORY", typeLabel);
            }

            // Brands
            if (json.get("brand", "buckets").isNotNull()) {
                JsonSource jsonBrandBuckets = json.get("brand", "buckets");
                List<String> active = activeList.getActiveFacetsByKey(STORE_FACET + "TYPE_BRAND");
                String typeLabel = getResourceBundle("store_facetsList.jsp.label.brands", renderContext);

                for (int i = 0; i < jsonBrandBuckets.size(); i++) {
                    JsonSource jsonBrand = jsonBrandBuckets.get(i);
                    // Brand buckets are keyed by a numeric id, which becomes the facet value as a
                    // string, e.g. 42 becomes "42".
                    long id = jsonBrand.get("key").getLong();
                    long count = jsonBrand.get("doc_count").getLong();
                    String name = jsonBrand.get("name_" + model.getLang(), "buckets", "key").getString();
                    if (name == null) {
                        name = jsonBrand.get("name", "buckets", "key").getString();
                    }

                    Facet facet = new Facet(STORE_FACET + "TYPE_BRAND", typeLabel, "" + id, name, count);
                    facet.setActive(activeList.contains(facet));
                    list.add(facet);
                    active.remove(facet.getKey());
                }

                addMissingFacets(activeList, list, active, STORE_FACET + "TYPE_BRAND", typeLabel);
            }

            // Features
            if (json.get("features", "features_name", "buckets").isNotNull()) {
                JsonSource jsonFeaturesNameBuckets = json.get("features", "features_name", "buckets");

                for (int i = 0; i < jsonFeaturesNameBuckets.size(); i++) {
                    JsonSource jsonFeatureName = jsonFeaturesNameBuckets.get(i);
                    String featureKey = jsonFeatureName.get("key").getString();
                    // When no localized feature name exists, the raw feature key doubles as the
                    // group label.
                    String featureName = jsonFeatureName.get("features_name_" + model.getLang(), "buckets", "key").getString();
                    if (featureName == null) {
                        featureName = featureKey;
                    }

                    // Localized value buckets are used when present and non-empty; otherwise the
                    // plain "feature_values" buckets are used.
                    JsonSource jsonFeaturesValuesBuckets = jsonFeatureName.get("feature_values_" + model.getLang(), "buckets");
                    if ((jsonFeaturesValuesBuckets == null) || (jsonFeaturesValuesBuckets.size() == 0)) {
                        jsonFeaturesValuesBuckets = jsonFeatureName.get("feature_values", "buckets");
                    }
                    // The type includes the feature key, so each feature forms its own group with
                    // its own set of active selections.
                    List<String> active = activeList.getActiveFacetsByKey(STORE_FACET + "TYPE_PREFIX_FEATURE_" + featureKey);

                    for (int j = 0; j < jsonFeaturesValuesBuckets.size(); j++) {
                        JsonSource jsonFeaturesValues = jsonFeaturesValuesBuckets.get(j);
                        long count = jsonFeaturesValues.get("doc_count").getLong();
                        String value = jsonFeaturesValues.get("key").getString();

                        Facet facet = new Facet(STORE_FACET + "TYPE_PREFIX_FEATURE_" + featureKey, featureName, value, value, count);
                        facet.setActive(activeList.contains(facet));
                        list.add(facet);
                        active.remove(facet.getKey());
                    }

                    addMissingFacets(activeList, list, active, STORE_FACET + "TYPE_PREFIX_FEATURE_" + featureKey, featureName);
                }
            }

            // Prices
            if (json.get("prices", "buckets").isNotNull()) {
                List<String> active = activeList.getActiveFacetsByKey(STORE_FACET + "TYPE_PRICE");
                JsonSource jsonPricesBuckets = json.get("prices", "buckets");
                // Buckets are merged into at most intervalNumber groups of tailleGroupe buckets
                // each, using ceiling division. For example, 10 buckets with intervalNumber 3 give
                // 10/3 = 3 plus 1 = 4, so the groups hold 4, 4 and 2 buckets. When intervalNumber
                // is null or not positive, each bucket is its own facet.
                int tailleTotal = jsonPricesBuckets.size();
                int tailleGroupe = 1;
                if ((intervalNumber != null) && (intervalNumber > 0)) {
                    tailleGroupe = (tailleTotal / intervalNumber.intValue()) + ((tailleTotal % intervalNumber.intValue()) == 0 ? 0 : 1);
                }
                String typeLabel = getResourceBundle("store_facetsList.jsp.label.prices", renderContext);

                for (int i = 0; i < jsonPricesBuckets.size(); i += tailleGroupe) {
                    long count = 0;
                    long priceMin = 0l;
                    long priceMax = 0l;

                    // Math.min stops the last group at the end of the bucket list when tailleTotal
                    // is not a multiple of tailleGroupe.
                    for (int j = 0; j < Math.min(tailleGroupe, tailleTotal - i); j++) {
                        JsonSource jsonPrice = jsonPricesBuckets.get(i + j);
                        if (j == 0) {
                            // The lower bound comes from the first bucket of the group.
                            priceMin = jsonPrice.get("key").getLong();
                        }
                        // The upper bound is the key of the last bucket plus one interval. With
                        // priceInterval 10 and keys 0, 10, 20 and 30, the group spans 0 to 40, and
                        // count is the sum of the four doc_counts.
                        priceMax = jsonPrice.get("key").getLong() + priceInterval;
                        count += jsonPrice.get("doc_count").getLong();
                    }

                    String valueLabel = Messages.getWithArgs("resources.commerce-factory", "store_facetsList.jsp.label.facet.price.name",
                            renderContext.getMainResourceLocale(),
                            new Object[]{formatPrice(priceMin), formatPrice(priceMax)});
                    // The search value encodes the range as "min:::max", e.g. "0:::40", while the
                    // label shows both bounds formatted as prices.
                    Facet facet = new Facet(STORE_FACET + "TYPE_PRICE", typeLabel, priceMin + ":::" + priceMax, valueLabel, count);
                    facet.setActive(activeList.contains(facet));
                    list.add(facet);
                    active.remove(facet.getKey());
                }

                addMissingFacets(activeList, list, active, STORE_FACET + "TYPE_PRICE", typeLabel);
            }

            // Tags
            if (json.get("tags", "tags", "buckets").isNotNull()) {
                JsonSource jsonTagsBuckets = json.get("tags", "tags", "buckets");
                List<String> active = activeList.getActiveFacetsByKey(STORE_FACET + "TYPE_TAG");
                String typeLabel = getResourceBundle("store_facetsList.jsp.label.tags", renderContext);

                for (int i = 0; i < jsonTagsBuckets.size(); i++) {
                    JsonSource jsonTag = jsonTagsBuckets.get(i);
                    String name = jsonTag.get("key").getString();
                    long count = jsonTag.get("doc_count").getLong();
                    Facet facet = new Facet(STORE_FACET + "TYPE_TAG", typeLabel, name, name, count);
                    facet.setActive(activeList.contains(facet));
                    list.add(facet);
                    active.remove(facet.getKey());
                }

                addMissingFacets(activeList, list, active, STORE_FACET + "TYPE_TAG", typeLabel);
            }

            // Notations
            if (!isForSku && json.get("notations", "notation", "buckets").isNotNull()) {
                JsonSource jsonNotationsBuckets = json.get("notations", "notation", "buckets");
                List<String> active = activeList.getActiveFacetsByKey(STORE_FACET + "TYPE_NOTATION");
                String typeLabel = getResourceBundle("store_facetsList.jsp.label.notations", renderContext);

                for (int i = 0; i < jsonNotationsBuckets.size(); i++) {
                    JsonSource jsonNotation = jsonNotationsBuckets.get(i);
                    String notation = jsonNotation.get("key").getString();
                    long count = jsonNotation.get("doc_count").getLong();
                    // The label displays the rating out of five, e.g. key "4" becomes "4/5".
                    Facet facet = new Facet(STORE_FACET + "TYPE_NOTATION", typeLabel, notation, notation + "/5", count);
                    facet.setActive(activeList.contains(facet));
                    list.add(facet);
                    active.remove(facet.getKey());
                }

                addMissingFacets(activeList, list, active, STORE_FACET + "TYPE_NOTATION", typeLabel);
            }

            // Variations
            for(int v = 1; v <= 3 ; v++) {
                if (json.get("variation" + v + "_name", "buckets").isNotNull()) {
                    JsonSource jsonVariationsNameBuckets = json.get("variation" + v + "_name", "buckets");

                    for (int i = 0; i < jsonVariationsNameBuckets.size(); i++) {
                        JsonSource jsonVariationName = jsonVariationsNameBuckets.get(i);
                        String variationKey = jsonVariationName.get("key").getString();
                        String variationName = jsonVariationName.get("variation" + v + "_name_" + model.getLang(), "buckets", "key").getString();
                        if (variationName == null) {
                            variationName = variationKey;
                        }

                        // Two bucket lists are read side by side: the plain one provides the
                        // search value and the count, the localized one provides the label. The
                        // localized list falls back to the plain one when it is missing or empty.
                        JsonSource jsonVariationsValuesBuckets = jsonVariationName.get("variation" + v + "_values", "buckets");
                        JsonSource jsonVariationsValuesBucketsByLang = jsonVariationName.get("variation" + v + "_values_" + model.getLang(), "buckets");
                        if ((jsonVariationsValuesBucketsByLang == null) || (jsonVariationsValuesBucketsByLang.size() == 0)) {
                            jsonVariationsValuesBucketsByLang = jsonVariationsValuesBuckets;
                        }
                        List<String> active = activeList.getActiveFacetsByKey(STORE_FACET + "TYPE_PREFIX_VARIATION_" + variationKey);

                        for (int j = 0; j < jsonVariationsValuesBuckets.size(); j++) {
                            JsonSource jsonVariationsValues = jsonVariationsValuesBuckets.get(j);
                            long count = jsonVariationsValues.get("doc_count").getLong();
                            String valueForSearch = jsonVariationsValues.get("key").getString();

                            // The localized list is read at the same index j as the plain one, so
                            // both must list values in the same order and the localized one must
                            // have at least as many buckets.
                            JsonSource jsonVariationsValuesByLang = jsonVariationsValuesBucketsByLang.get(j);
                            String value = jsonVariationsValuesByLang.get("key").getString();

                            Facet facet = new Facet(STORE_FACET + "TYPE_PREFIX_VARIATION_" + variationKey, variationName, valueForSearch, value, count);
                            // The type depends only on the variation key and not on the slot
                            // number, so the same variation can come from several slots. A facet
                            // already in the list with the same key gets its count increased
                            // instead of being added twice.
                            Facet existFacet = list.findByKey(facet.getKey());
                            if (existFacet == null) {
                                facet.setActive(activeList.contains(facet));
                                list.add(facet);
                            } else {
                                existFacet.addCount(facet.getCount());
                            }
                            active.remove(facet.getKey());
                        }

                        addMissingFacets(activeList, list, active, STORE_FACET + "TYPE_PREFIX_VARIATION_" + variationKey, variationName);
                    }
                }
            }

            // Context
            this.pageContext.setAttribute(this.var, list);
            this.pageContext.setAttribute(this.varActive, activeList);
        } catch (RepositoryException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (JSONException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return super.doStartTag();
    }

    /**
     * Adds one active facet with count 0 for each selected key left unmatched by the aggregation.
     * Its value and label are taken from the request's active list, so a selection that no longer
     * yields results stays displayed and can still be removed.
     */
    private void addMissingFacets(FacetActiveList activeList, FacetList list, List<String> active, String type, String typeLabel) {
        for (String key : active) {
            Facet facet = new Facet(type, typeLabel,
                    activeList.getFacetValue(key),
                    activeList.getFacetValueLabel(key),
                    0);
            facet.setActive(true);
            list.add(facet);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
     */
    public int doEndTag() throws JspException {

        resetState();

        return super.doEndTag();
    }

    /**
     * Helper to extract resourcebundle
     *
     * @param bundleKey      The bundle key
     * @param renderContext  The rendercontext
     * @return A resourcebundle
     */
    private String getResourceBundle(String bundleKey, RenderContext renderContext) {
        // All labels come from the "resources.commerce-factory" bundle in the locale of the main
        // resource.
        return Messages.get("resources.commerce-factory", bundleKey, renderContext.getMainResourceLocale());
    }

    /**
     * Format a price
     *
     * @param price   The price
     * @return A formatted price
     * @throws JspException
     */
    private String formatPrice(long price) throws JspException {
        // Formats the price by running a PriceFormatTagLib inside this page. Its output is
        // captured by setting var to "calculatedPrice" and reading that page attribute back after
        // the second doStartTag and doEndTag, which overwrites any existing "calculatedPrice"
        // attribute.
        PriceFormatTagLib tag = new PriceFormatTagLib();
        tag.setPageContext(pageContext);
        tag.setCurrencyCode(CFRequestContext.getCurrencyCode());
        // The value returned by CFFunctions.calculatePrice is converted to a long, dropping any
        // fractional part before formatting.
        tag.setPrice(Double.valueOf(CFFunctions.calculatePrice(price)).longValue());
        tag.doStartTag();

        tag.setVar("calculatedPrice");
        tag.doStartTag();
        tag.doEndTag();
        return (String) this.pageContext.getAttribute("calculatedPrice");
    }

    /**
     * Build a unique identifier
     *
     * @throws RepositoryException
     */
    private String buildListFacetIdentifier() throws RepositoryException {
        // Uses the tag's own listFacetNode and the current render context.
        return buildListFacetIdentifier(this.listFacetNode, getRenderContext());
    }

    /**
     * Produces "<listFacet node id>_<main resource node id>", which separates the same block
     * rendered on different main resources. It returns an empty string if either identifier cannot
     * be read.
     */
    public static String buildListFacetIdentifier(JCRNodeWrapper listFacetNode, RenderContext renderContext) {
        try {
            String mainResourceIdentifier = renderContext.getMainResource().getNode().getIdentifier();
            return listFacetNode.getIdentifier() + "_" + mainResourceIdentifier;
        } catch (RepositoryException ex) {
            return "";
        }
    }

    /**
     * Build the facet search model
     *
     * @param priceInterval
     * @return The facet search model from block parameters
     * @throws RepositoryException
     */
    private FacetSearchModel buildFacetSearchModel(long priceInterval) throws RepositoryException {
        // Search model built from block parameters
        FacetSearchModel model = new FacetSearchModel();
        // Only the language part of the locale is kept, e.g. "fr" for fr_FR; it supplies the
        // "_<lang>" suffix of the localized aggregations read in doStartTag.
        model.setLang(getRenderContext().getMainResourceLocale().getLanguage());
        model.setPriceInterval(priceInterval);
        // Multi-valued type filters are joined with "|", e.g. two types a and b give "a|b".
        model.setXtype(getListStringProperty(listFacetNode, "store:filterByType", "|"));
        model.setName(getStringProperty(listFacetNode, "store:filterByName"));
        model.setCode(getStringProperty(listFacetNode, "store:filterByCode"));
        // The category may come from an explicit selection on the block or, failing that, from the
        // main resource when that is a category node. The same lookup is used for brand, tag and
        // promotions.
        model.setRootCategoryPath(getStringProperty(
                getNodeProperty(listFacetNode, "store:filterByCategory", "store:category", "storemix:categorySelection"), "path"));
        model.setBrandId(
                getStringProperty(getNodeProperty(listFacetNode, "store:filterByBrand", "store:brand", "storemix:brandSelection"), "id"));
        Long priceMin = getLongProperty(listFacetNode, "store:filterByPriceMin");
        Long priceMax = getLongProperty(listFacetNode, "store:filterByPriceMax");
        if ((priceMin != null) || (priceMax != null)) {
            // Either bound may be missing and is left empty, e.g. only a minimum of 10 gives
            // "10:::" and only a maximum of 50 gives ":::50".
            model.setPriceRange((priceMin != null ? (long) priceMin : "") + ":::" + (priceMax != null ? (long) priceMax : ""));
        }
        model.setTags(getStringProperty(
                getNodeProperty(listFacetNode, "store:filterByTagName", "store:tag", "storemix:tagSelection"), "name"));
        model.setFeatured(getBooleanProperty(listFacetNode, "store:filterByFeatured"));
        // Feature and variation filters use "|||" as separator, unlike the "|" used for types.
        model.setFeatures(getListStringProperty(listFacetNode, "store:filterByFeatureNameValue", "|||"));
        model.setVariations(getListStringProperty(listFacetNode, "store:filterByVariationNameValue", "|||"));
        model.setInStockOnly(getBooleanProperty(listFacetNode, "inStockOnly"));
        // A store:promotions node named "promotions" restricts the search to products with any
        // promotion. Otherwise a single store:promotion node, if found, restricts it to that
        // promotion's store:id.
        JCRNodeWrapper promotions = getNodeProperty(listFacetNode, "store:filterByPromotions", "store:promotions", "storemix:promotionSelection");
        if(promotions!=null && "promotions".equals(promotions.getName())) {
            model.setHasPromotion(true);
        } else {
            JCRNodeWrapper promotion = getNodeProperty(listFacetNode, "store:filterByPromotions", "store:promotion", "storemix:promotionSelection");
            if(promotion!=null) {
                model.setPromotionId(getLongProperty(promotion, "store:id"));
            }
        }
        String creationDateMinChoose = getStringProperty(listFacetNode, "creationDateMinChoose");
        model.setCreationDateMin(CFFunctions.calculateDate(creationDateMinChoose, listFacetNode));
        // The *Forcee flags are computed only after all filters above are set, so each flag is
        // true exactly when its filter value is a non-empty string in the finished model.
        model.setCategoryForcee(StringUtils.isNotEmpty(model.getCategoryPath()));
        model.setBrandForcee(StringUtils.isNotEmpty(model.getBrandId()));
        model.setTagForcee(StringUtils.isNotEmpty(model.getTags()));
        model.setFeaturesForcee(StringUtils.isNotEmpty(model.getFeatures()));
        model.setVariationsForcee(StringUtils.isNotEmpty(model.getVariations()));
        model.setNotationForcee(StringUtils.isNotEmpty(model.getNotation()));
        model.setPricesForcee(StringUtils.isNotEmpty(model.getPriceRange()));
        Boolean multiPossible = getBooleanProperty(listFacetNode, "multiPossible");
        // A missing multiPossible property means single selection.
        model.setMultiple(multiPossible != null ? multiPossible.booleanValue() : false);

        return model;
    }

    /**
     * Extract a long int property
     *
     * @param node
     * @param property
     * @throws RepositoryException
     */
    private Long getLongProperty(JCRNodeWrapper node, String property) throws RepositoryException {
        // Returns null rather than a default so callers can tell an absent property from a stored
        // zero.
        if ((node == null) || !node.hasProperty(property)) {
            return null;
        }
        return node.getProperty(property).getLong();
    }

    /**
     * Extract a long int property, or the default value if absent
     *
     * @param node
     * @param property
     * @param defaultValue
     * @throws RepositoryException
     */
    private long getLongProperty(JCRNodeWrapper node, String property, long defaultValue) throws RepositoryException {
        if ((node == null) || !node.hasProperty(property)) {
            return defaultValue;
        }
        return node.getProperty(property).getLong();
    }

    /**
     * Extract a string property
     *
     * @param node
     * @param property
     * @throws RepositoryException
     */
    private String getStringProperty(JCRNodeWrapper node, String property) throws RepositoryException {
        if ((node == null) || !node.hasProperty(property)) {
            return null;
        }
        return node.getProperty(property).getString();
    }

    /**
     * Extract a string list property
     *
     * @param node
     * @param property
     * @param separator
     * @throws RepositoryException
     */
    private String getListStringProperty(JCRNodeWrapper node, String property, String separator) throws RepositoryException {
        // Returns null for a missing property or one with no values, otherwise joins the values,
        // e.g. ["x","y"] with "|||" gives "x|||y". JCR getValues throws ValueFormatException, a
        // RepositoryException, if the property is single-valued.
        if ((node == null) || !node.hasProperty(property) || (node.getProperty(property).getValues().length <= 0)) {
            return null;
        }
        List<String> r = new ArrayList<String>();
        for (JCRValueWrapper v : node.getProperty(property).getValues()) {
            r.add(v.getString());
        }
        return StringUtils.join(r, separator);
    }

    /**
     * Extract a boolean property
     *
     * @param node
     * @param property
     * @throws RepositoryException
     */
    private Boolean getBooleanProperty(JCRNodeWrapper node, String property) throws RepositoryException {
        if ((node == null) || !node.hasProperty(property)) {
            return null;
        }
        return node.getProperty(property).getBoolean();
    }

    /**
     * Extract a calendar property
     *
     * @param node
     * @param property
     * @throws RepositoryException
     */
    private Calendar getCalendarProperty(JCRNodeWrapper node, String property) throws RepositoryException {
        if ((node == null) || !node.hasProperty(property)) {
            return null;
        }
        return node.getProperty(property).getDate();
    }

    /**
     * Extract a node property, otherwise use the main resource node
     *
     * @param node
     * @param property
     * @param expectedType
     * @param facetSelectionMixin
     * @throws RepositoryException
     */
    private JCRNodeWrapper getNodeProperty(JCRNodeWrapper node, String property, String expectedType, String facetSelectionMixin) throws RepositoryException {
        // The referenced node is used only when the block carries the selection mixin and the
        // property is set; otherwise the main resource node is tried. Either way, the result is
        // returned only if it has expectedType, else null. node itself must not be null, since
        // isNodeType is called on it directly.
        JCRNodeWrapper result = null;
        if (node.isNodeType(facetSelectionMixin) && node.hasProperty(property)) {
            result = (JCRNodeWrapper)node.getProperty(property).getNode();
        } else {
            result = getRenderContext().getMainResource().getNode();
        }

        if ((result == null) || !result.isNodeType(expectedType)) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Accessors
     */
    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getVarActive() {
        return varActive;
    }

    public void setVarActive(String varActive) {
        this.varActive = varActive;
    }

    public JCRNodeWrapper getListFacetNode() {
        return listFacetNode;
    }

    /**
     * Must be set before doStartTag, because getNodeProperty and buildFacetSearchModel dereference
     * this node.
     */
    public void setListFacetNode(JCRNodeWrapper listFacetNode) {
        this.listFacetNode = listFacetNode;
    }

    /**
     * Helper method for jsp
     *
     * @param list
     * @param type
     * @param value
     * @param valueLabel
     * @param multiple
     */
    public static String getActiveFacetLink(FacetActiveList list, String type, String value, String valueLabel, boolean multiple) {
        // Delegates so the JSP can build a link that adds a facet; multiple is passed through to
        // FacetActiveList.
        return list.getActiveFacetLink(type, value, valueLabel, multiple);
    }

    /**
     * Helper method for jsp
     *
     * @param list
     * @param type
     * @param value
     */
    public static String getUnactiveFacetLink(FacetActiveList list, String type, String value) {
        // Delegates so the JSP can build a link that removes the given facet type and value.
        return list.getUnactiveFacetLink(type, value);
    }
}
