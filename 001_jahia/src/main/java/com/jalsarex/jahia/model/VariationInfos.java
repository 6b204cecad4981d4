/*
 * Holds one product variation, a code and a value, with the SKU resources attached to it.
 * Resources are appended one at a time after construction, and equality and hashing use the value
 * alone.
 */
package com.jalsarex.jahia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VariationInfos implements Serializable{
    private String code;
    private String value;
    /**
     * Starts empty in the constructor; getResources returns this same list, so a caller's changes
     * show up here.
     */
    private List<SkuResourceInfos> resources;

    public VariationInfos(String code, String value) {
        this.code = code;
        this.value = value;
        this.resources = new ArrayList<SkuResourceInfos>();
    }

    public void addResource(SkuResourceInfos resource){
        resources.add(resource);
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public List<SkuResourceInfos> getResources() {
        return resources;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VariationInfos that = (VariationInfos) o;

        // Two variations with the same value are equal even when their codes or resources differ;
        // hashCode uses only the value too, so the two stay consistent in sets and maps.
        if (!value.equals(that.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
