/*
 * Requests facet data for a product or SKU search. It copies every criterion of a FacetSearchModel
 * into GET parameters on /facets or /facets/skus, then returns the response body as a JsonSource
 * object, or null when the call is unsuccessful. The shipping country of the current request, read
 * from CFRequestContext, is always added, so it must be set before this runs.
 */
package com.jalsarex.jahia.client.facets;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.FacetSearchModel;
import com.jalsarex.jahia.util.CFRequestContext;

import org.json.JSONException;

public class FacetsClient {
  public static JsonSource getFacets(StoreClient client, FacetSearchModel search, boolean isForSku)
      throws JSONException {
    final ServerUrlGet url = client.initUrlGet("/facets" + (isForSku ? "/skus" : ""));
    url.addParam("lang", search.getLang());
    url.addParam("priceInterval", search.getPriceInterval());
    url.addParam("xtype", search.getXtype());
    url.addParam("name", search.getName());
    url.addParam("code", search.getCode());
    url.addParam("rootCategoryPath", search.getRootCategoryPath());
    url.addParam("categoryPath", search.getCategoryPath());
    url.addParam("brandId", search.getBrandId());
    url.addParam("features", search.getFeatures());
    url.addParam("featured", search.getFeatured());
    url.addParam("inStockOnly", search.getInStockOnly());
    url.addParam("priceRange", search.getPriceRange());
    url.addParam("tags", search.getTags());
    // Notation filtering is sent only for product facets, never for SKU facets.
    if (!isForSku) {
      url.addParam("notations", search.getNotation());
    }
    url.addParam("variations", search.getVariations());
    url.addParam("promotionId", search.getPromotionId());
    url.addParam("hasPromotion", search.getHasPromotion());

    // The pattern keeps only the calendar day and writes a fixed 00:00:00 time, so any hour of the
    // same day gives the same value.
    url.addParam("creationDateMin", search.getCreationDateMin(), "yyyy-MM-dd'T'00:00:00");

    // Each multi flag is true only when the search allows multiple selections and that facet is
    // not forced. For example, a forced category sends multiCategory=false even in a multiple
    // search, while the other facets stay true.
    url.addParam("multiCategory", search.isMultiple() && !search.isCategoryForcee());
    url.addParam("multiBrand", search.isMultiple() && !search.isBrandForcee());
    url.addParam("multiTag", search.isMultiple() && !search.isTagForcee());
    url.addParam("multiFeatures", search.isMultiple() && !search.isFeaturesForcee());
    url.addParam("multiVariations", search.isMultiple() && !search.isVariationsForcee());
    url.addParam("multiNotation", search.isMultiple() && !search.isNotationForcee());
    url.addParam("multiPrices", search.isMultiple() && !search.isPricesForcee());

    url.addParam("country", CFRequestContext.getShippingInfo().getCountry());

    final ServerResult result = client.invoke(url);
    if (result.isSuccess()) {
      return result.getResultAsObject();
    } else {
      return null;
    }
  }
}
