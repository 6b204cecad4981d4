package com.jalsarex.jahia.model;

import java.io.Serializable;

/**
 * One hit of the online search.
 */
public class SearchHit implements Serializable {
    private static final long serialVersionUID = 3109842716505127763L;
}
