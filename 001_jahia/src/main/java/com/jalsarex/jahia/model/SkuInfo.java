/*
 * One SKU: its id, the variation key built by SkuInfos, its regular and sale prices, and its order
 * bounds, all set in the constructor.
 */
package com.jalsarex.jahia.model;

import java.io.Serializable;

public class SkuInfo implements Serializable {
    private String skuId;
    private String key;
    private StorePrice price;
    private StorePrice salePrice;
    private long minOrder;
    private long maxOrder;

    public SkuInfo(String skuId, String key, StorePrice price, StorePrice salePrice, long minOrder, long maxOrder) {
        this.skuId = skuId;
        this.key = key;
        this.price = price;
        this.salePrice = salePrice;
        this.minOrder = minOrder;
        this.maxOrder = maxOrder;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getKey() {
        return key;
    }

    public StorePrice getProductPrice() {
        // Returns the regular price when the sale amount is exactly 0.0 or equals the regular
        // amount. Example: 20 and 15 give the sale price, while 20 and 0 give the regular price.
        // Both prices must be non-null.
        return (salePrice.getPrice()==0.0d || (price.getPrice() == salePrice.getPrice())) ? price : salePrice;
    }

    public StorePrice getPrice() {
        return price;
    }

    public StorePrice getSalePrice() {
        return salePrice;
    }

    public long getMinOrder() {
        return minOrder;
    }

    public long getMaxOrder() {
        return maxOrder;
    }
}
