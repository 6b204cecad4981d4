package com.jalsarex.jahia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of one variation (e.g. "Color"), in first-seen order, each value once.
 */
public class VariationGroup implements Serializable {
    private String name;
    private List<VariationInfos> values = new ArrayList<VariationInfos>();

    public VariationGroup(String name) {
        this.name = name;
    }

    public void add(VariationInfos variation) {
        if (!values.contains(variation)) {
            values.add(variation);
        }
    }

    public String getName() {
        return name;
    }

    public List<VariationInfos> getValues() {
        return values;
    }
}
