/*
 * Result of an online search, with hits grouped into product, brand, category and tag lists.
 */
package com.jalsarex.jahia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Résultat de la recherche en ligne
 */
public class SearchModel {

    /**
     * Each list starts empty. A setter replaces the list itself, so setting null products makes
     * getProductsSize throw NullPointerException.
     */
    private List<SearchHit> products = new ArrayList<SearchHit>();
    private List<SearchHit> brands = new ArrayList<SearchHit>();
    private List<SearchHit> categories = new ArrayList<SearchHit>();
    private List<SearchHit> tags = new ArrayList<SearchHit>();

    /**
     * Reads the current list, so it reflects later additions and replacements.
     */
    public int getProductsSize() {
        return products.size();
    }

    public List<SearchHit> getProducts() {
        return products;
    }

    public void setProducts(List<SearchHit> products) {
        this.products = products;
    }

    public List<SearchHit> getBrands() {
        return brands;
    }

    public void setBrands(List<SearchHit> brands) {
        this.brands = brands;
    }

    public List<SearchHit> getCategories() {
        return categories;
    }

    public void setCategories(List<SearchHit> categories) {
        this.categories = categories;
    }

    public List<SearchHit> getTags() {
        return tags;
    }

    public void setTags(List<SearchHit> tags) {
        this.tags = tags;
    }
}
