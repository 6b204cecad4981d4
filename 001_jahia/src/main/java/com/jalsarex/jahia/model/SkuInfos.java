/*
 * Collects a product's variation groups and SKUs. addVariation and addNotSetVariation register
 * values under group names, keeping first-seen order. addSku builds each SKU's key from its codes
 * in that order. A key covers only the names known when it is built, so all variations must be
 * added before addSku.
 */
package com.jalsarex.jahia.model;

import com.jalsarex.jahia.util.CFFunctions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.jahia.services.content.JCRNodeWrapper;

public class SkuInfos implements Serializable {
    /**
     * Group names in first-seen order, with NotSet inserted at the front. This order sets the
     * segment layout of every SKU key.
     */
    private List<String> variationsName = new ArrayList<String>();
    private Map<String, VariationGroup> map = new HashMap<String, VariationGroup>();
    private List<SkuInfo> skus = new ArrayList<SkuInfo>();
    private List<SkuResourceInfos> allSkuResources;

    public void addVariation(JCRNodeWrapper variationNode) throws RepositoryException {
        String name = variationNode.getPropertyAsString("name");
        VariationGroup variation = map.get(name);
        if (variation == null) {
            variation = new VariationGroup(name);
            variationsName.add(name);
            map.put(name, variation);
        }
        String code = variationNode.getPropertyAsString("code");
        String value = variationNode.getPropertyAsString("value");
        VariationInfos varInfo = new VariationInfos(code, value);
        variation.add(varInfo);
    }

    /**
     * Covers a SKU without variations: the SKU's name serves as both code and value in a NotSet
     * group placed first.
     */
    public void addNotSetVariation(JCRNodeWrapper skuNode) {
        String name = "NotSet";
        VariationGroup variation = map.get(name);
        if (variation == null) {
            variation = new VariationGroup(name);
            variationsName.add(0, name);
            map.put(name, variation);
        }
        String code = skuNode.getPropertyAsString("name");
        String value = code;
        variation.add(new VariationInfos(code, value));
    }

    public void addSku(JCRNodeWrapper productNode, JCRNodeWrapper skuNode) throws RepositoryException {
        Map<String, String> mapCodes = new HashMap<String, String>();
        String key = "";
        // Reads variation1 to variation3 by name and code. The SKU name is recorded under NotSet
        // only when variation1 is absent, which matches addNotSetVariation.
        for (int i = 1; i <= 3; i++) {
            if (skuNode.hasNode("variation"+i)) {
                JCRNodeWrapper variationNode = skuNode.getNode("variation" + i);
                mapCodes.put(variationNode.getPropertyAsString("name"), variationNode.getPropertyAsString("code"));
            } else if (i == 1) {
                mapCodes.put("NotSet", skuNode.getPropertyAsString("name"));
            }
        }
        // Adds one #code# segment per known name, left empty when the SKU lacks that name. With
        // names color and size, color R and no size give #R###.
        for (String name : getVariationsName()) {
            String v =  mapCodes.get(name);
            if (v==null) v = "";
            key += "#" + v + "#";
        }

        String skuId = skuNode.getPropertyAsString("id");
        StorePrice price = CFFunctions.calculateSkuPrice(productNode, skuNode);
        StorePrice salePrice = CFFunctions.calculateSkuSalePrice(productNode, skuNode);
        long minOrder = skuNode.getProperty("minOrder").getLong();
        long maxOrder = skuNode.getProperty("maxOrder").getLong();
        skus.add(new SkuInfo(skuId, key, price, salePrice, minOrder, maxOrder));
    }

    /**
     * Returned in HashMap order, not the order of getVariationsName.
     */
    public Collection<VariationGroup> getVariations() {
        return map.values();
    }

    public List<String> getVariationsName() {
        return variationsName;
    }

    public List<SkuInfo> getSkus() {
        return skus;
    }

    /**
     * Null until setAllSkuResources is called, because the add methods never fill it.
     */
    public List<SkuResourceInfos> getAllSkuResources() {
        return allSkuResources;
    }

    public void setAllSkuResources(List<SkuResourceInfos> allSkuResources) {
        this.allSkuResources = allSkuResources;
    }

}
