/*
 * Bean of search criteria with plain getters and setters. FacetActiveList.fillSearchModel writes
 * the category, brand, price, tag, notation, feature and variation strings from the active facets.
 * FacetActiveList.getConstraints turns each of these fields that is non-null into one query
 * constraint. The other fields are only stored and returned. The primitive fields start at false
 * or 0 until set.
 */
package com.jalsarex.jahia.model;

import java.util.Calendar;

/**
 * Objet utilisé pour la recherche JSON REST
 */
public class FacetSearchModel  {
    private String lang;

    private long priceInterval;

    private String xtype;
    private String name;
    private String code;
    private String rootCategoryPath;
    /**
     * Active category values joined with a single pipe. It stays null in a fresh model when no
     * category facet is active.
     */
    private String categoryPath;
    /**
     * Active brand ids, pipe-joined the same way as categories.
     */
    private String brandId;
    /**
     * Feature groups in the form name:::v1|v2, with groups joined by the triple pipe. variations
     * below uses the same format.
     */
    private String features;

    /**
     * Boxed, like hasPromotion and featured, so these can hold null. The primitive fields cannot.
     */
    private Long promotionId;
    private Boolean hasPromotion;
    /**
     * Price values joined with the triple pipe, unlike the single-pipe fields.
     */
    private String priceRange;
    /**
     * Tag values joined with a pipe. getConstraints queries them under the property tagName.
     */
    private String tags;

    private Calendar creationDateMin;
    private Boolean featured;
    /**
     * Notation values, joined with a single pipe.
     */
    private String notation;
    private String variations;

    /**
     * Stored as a primitive but exposed as Boolean. The setter turns null into false, so the
     * getter never returns null.
     */
    private boolean inStockOnly;

    /**
     * Independent flags that stay false until set. Their setters do nothing beyond storing the
     * value.
     */
    private boolean categoryForcee;
    private boolean brandForcee;
    private boolean tagForcee;
    private boolean featuresForcee;
    private boolean variationsForcee;
    private boolean notationForcee;
    private boolean pricesForcee;
    private boolean multiple;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public long getPriceInterval() {
        return priceInterval;
    }

    public void setPriceInterval(long priceInterval) {
        this.priceInterval = priceInterval;
    }

    public String getRootCategoryPath() {
        return rootCategoryPath;
    }

    public void setRootCategoryPath(String rootCategoryPath) {
        this.rootCategoryPath = rootCategoryPath;
    }

    public String getCategoryPath() {
        return categoryPath;
    }

    public void setCategoryPath(String categoryPath) {
        this.categoryPath = categoryPath;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getPriceRange() {
        return priceRange;
    }

    public void setPriceRange(String priceRange) {
        this.priceRange = priceRange;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getNotation() {
        return notation;
    }

    public void setNotation(String notation) {
        this.notation = notation;
    }

    public String getVariations() {
        return variations;
    }

    public void setVariations(String variations) {
        this.variations = variations;
    }

    public String getXtype() {
        return xtype;
    }

    public void setXtype(String xtype) {
        this.xtype = xtype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(Long promotionId) {
        this.promotionId = promotionId;
    }

    public Boolean getHasPromotion() {
        return hasPromotion;
    }

    public void setHasPromotion(Boolean hasPromotion) {
        this.hasPromotion = hasPromotion;
    }

    public Calendar getCreationDateMin() {
        return creationDateMin;
    }

    public void setCreationDateMin(Calendar creationDateMin) {
        this.creationDateMin = creationDateMin;
    }

    public Boolean getFeatured() {
        return featured;
    }

    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }


    public boolean isCategoryForcee() {
        return categoryForcee;
    }

    public void setCategoryForcee(boolean categoryForcee) {
        this.categoryForcee = categoryForcee;
    }

    public boolean isBrandForcee() {
        return brandForcee;
    }

    public void setBrandForcee(boolean brandForcee) {
        this.brandForcee = brandForcee;
    }

    public boolean isTagForcee() {
        return tagForcee;
    }

    public void setTagForcee(boolean tagForcee) {
        this.tagForcee = tagForcee;
    }

    public boolean isFeaturesForcee() {
        return featuresForcee;
    }

    public void setFeaturesForcee(boolean featuresForcee) {
        this.featuresForcee = featuresForcee;
    }

    public boolean isVariationsForcee() {
        return variationsForcee;
    }

    public void setVariationsForcee(boolean variationsForcee) {
        this.variationsForcee = variationsForcee;
    }

    public boolean isNotationForcee() {
        return notationForcee;
    }

    public void setNotationForcee(boolean notationForcee) {
        this.notationForcee = notationForcee;
    }

    public boolean isPricesForcee() {
        return pricesForcee;
    }

    public void setPricesForcee(boolean pricesForcee) {
        this.pricesForcee = pricesForcee;
    }

    public Boolean getInStockOnly() {
        return inStockOnly;
    }

    public void setInStockOnly(Boolean inStockOnly) {
        this.inStockOnly = inStockOnly != null ? inStockOnly.booleanValue() : false;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }
}
