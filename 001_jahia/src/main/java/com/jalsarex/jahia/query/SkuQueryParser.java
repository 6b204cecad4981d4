/*
 * Collects the filters of a JCR query object model aimed at store skus and replays them as request
 * parameters on a server URL. Each discover callback records values into fields, and
 * addToServerUrl reads those fields afterwards, so every discover call has to happen before the
 * URL is built. Only equality comparisons, the first ordering and a descendant path matching the
 * pattern given to the constructor are kept; full-text constraints add nothing.
 */
package com.jalsarex.jahia.query;

import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.Calendar;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModelConstants;

/**
 * Parser for store sku respository.
 */
public class SkuQueryParser extends PaginationQueryParser {

	/**
	 * Pattern that a descendant constraint's ancestor path must match before path.last() is stored
	 * as the id.
	 */
	private Pattern pathExpReg;
	private String id;
    private String xtype;
	private String name;
	private String code;
	private String categoryPath;
	private String feature;
	private String brandId;
	private String promotionId;
	private Boolean hasPromotion;
    private String tagName;
    private String priceRange;
    private Calendar creationDateMin;
	private Boolean featured;
    private String variations;
	private String orderBy;
	private String orderDirection;
	private Boolean inStockOnly;

	public SkuQueryParser(Pattern pathExpReg) {       
		this.pathExpReg = pathExpReg;
	}

	@Override
	public void discoverFullTextSearchConstraint(PropertyValue pv, Value value) throws RepositoryException {
	}

	/**
	 * A path that does not match leaves id as it was; when several paths match, the last one
	 * overwrites the earlier ones.
	 */
	@Override
	public void discoverDescendantConstraint(String selectorName, String ancestorPath) throws RepositoryException {
		PathMatcher path = new PathMatcher(ancestorPath);
		if (path.isMatches(pathExpReg)) {
			id = path.last();
		}
	}

	/**
	 * Each block checks the property name and the equal-to operator on its own, so any other
	 * operator on these names and any unknown name are ignored, and a repeated equality on the
	 * same name keeps the last value. Conversions such as getBoolean throw a RepositoryException
	 * when the value cannot be converted.
	 */
	@Override
	public void discoverComparisonConstraint(PropertyValue pv, String operator, Value value) throws RepositoryException {
		// "xtype"
		if ("xtype".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			xtype = value.getString();
		}		
		// "name"
		if ("name".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			name = value.getString();
		}
		// "code"
		if ("code".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			code = value.getString();
		}
		// "categoryPath"
		if ("categoryPath".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			categoryPath = value.getString();
		}
		// "feature"
		if ("feature".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			feature = value.getString();
		}
		// "brandId"
		if ("brandId".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			brandId = value.getString();
		}
		// "promotionId"
		if ("promotionId".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			promotionId = value.getString();
		}
		// "hasPromotion"
		if ("hasPromotion".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			hasPromotion = value.getBoolean();
		}                    
		// "tagName"
		if ("tagName".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			tagName = value.getString();
		}            
		// "priceRange"
		if ("priceRange".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			priceRange = value.getString();
		}            
		// "creationDateMin"
		if ("creationDateMin".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			// getDate is the inherited helper that turns the value into the Calendar formatted in
			// addToServerUrl.
			creationDateMin = getDate(value);
		}            
		// "featured"
		if ("featured".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			featured = value.getBoolean();
		}
        // "variations"
        if ("variations".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            variations = value.getString();
        }
		// "inStockOnly"
		if ("inStockOnly".equals(pv.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
			inStockOnly = value.getBoolean();
		}            
	}

	/**
	 * Only the first ordering is recorded: once orderBy is set, later orderings are skipped. The
	 * direction is lowercased, so a value in any case reaches the URL in lower case.
	 */
	@Override
	public void discoverOrdering(PropertyValue pv, String order) throws RepositoryException {
		if (orderBy == null) {
			orderBy = pv.getPropertyName();
			orderDirection = order.toLowerCase();
		}
	}

	@Override
	public void addToServerUrl(ServerUrlGet serverUrl) {
		// The parent's pagination parameters go in first, then each filter field in turn.
		super.addToServerUrl(serverUrl);
		serverUrl.addParam("id", id);
        serverUrl.addParam("xtype", xtype);
		serverUrl.addParam("name", name);
		serverUrl.addParam("code", code);
		serverUrl.addParam("categoryPath", categoryPath);
		serverUrl.addParam("feature", feature);
		serverUrl.addParam("brandId", brandId);
		serverUrl.addParam("promotionId", promotionId);
		serverUrl.addParam("hasPromotion", hasPromotion);
        serverUrl.addParam("tagName", tagName);
        serverUrl.addParam("priceRange", priceRange);
        // The pattern keeps year, month and day and writes the time as literal zeros, so the
        // minimum always falls at the start of that day.
        serverUrl.addParam("creationDateMin", creationDateMin, "yyyy-MM-dd'T'00:00:00");
		serverUrl.addParam("featured", featured);
        serverUrl.addParam("variations", variations);
		serverUrl.addParam("orderBy", orderBy);
		serverUrl.addParam("orderDirection", orderDirection);
		serverUrl.addParam("lang", lang);
		serverUrl.addParam("inStockOnly", inStockOnly);
		// The country comes from the current request's shipping info, so the request context must
		// hold shipping info when this runs.
		serverUrl.addParam("country", CFRequestContext.getShippingInfo().getCountry());
	}
}
