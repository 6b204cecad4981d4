/*
 * Renders the suggestions attached to a product node. It walks the children of the product's
 * "suggestions" node and loads each child's "product" reference into this tag's JCR session. The
 * loaded nodes are published as a sized iterator in the page attribute named by
 * suggestedProductList. A map from each node to its "discount" string goes into the request
 * attribute named by productDiscount. The setters must run before doStartTag.
 */
package com.jalsarex.jahia.taglib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.jsp.JspException;

import org.apache.jackrabbit.commons.iterator.RangeIteratorAdapter;
import org.jahia.services.content.JCRNodeIteratorWrapper;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.taglibs.jcr.AbstractJCRTag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuggestionTagLib extends AbstractJCRTag {
    /**
     * Logger
     */
    public static final Logger logger = LoggerFactory.getLogger(SuggestionTagLib.class);
    /**
     * Node whose "suggestions" child is read; a null value makes doStartTag throw a
     * NullPointerException.
     */
    private JCRNodeWrapper product;
    /**
     * Name of the page attribute that receives the iterator, not the list itself.
     */
    private String suggestedProductList;
    /**
     * Name of the attribute that receives the discount map.
     */
    private String productDiscount;

    @Override
    public int doStartTag() throws JspException {
        JCRNodeWrapper sugg = null;
        JCRNodeIteratorWrapper nodeIteratorWrapper = null;
        List<JCRNodeWrapper> list = new ArrayList<>();
        // Insertion order is kept, so iterating the map gives suggestions in the same order as the
        // list.
        HashMap<JCRNodeWrapper, String> productDiscountMap = new LinkedHashMap<>();

        Node node = null;
        JCRNodeWrapper nodeWrapper = null;
        // Clearing first means a failed lookup leaves no result from an earlier run of this tag in
        // the page.
        pageContext.removeAttribute(suggestedProductList);
        pageContext.removeAttribute(productDiscount);
        try {
            // Under JCR, a missing child throws PathNotFoundException, which the catch below logs,
            // and no attributes are set.
            sugg = product.getNode("suggestions");
            if(sugg != null) {
                nodeIteratorWrapper = product.getNode("suggestions").getNodes();
                while (nodeIteratorWrapper.hasNext()) {
                    node = nodeIteratorWrapper.nextNode();
                    // Resolves the reference and loads it again by path, so the result is a
                    // JCRNodeWrapper from the tag's session.
                    nodeWrapper = getJCRSession().getNode(node.getProperty("product").getNode().getPath());
                    list.add(nodeWrapper);
                    // A suggestion without a "discount" or "product" property throws here; nothing
                    // is published, because publishing happens after the loop.
                    productDiscountMap.put(nodeWrapper, node.getProperty("discount").getString());
                }
                // The adapter carries the size, so the page can read the count without consuming
                // the iterator.
                pageContext.setAttribute(suggestedProductList, new RangeIteratorAdapter(list.iterator(), list.size()));
                getRenderContext().getRequest().setAttribute(productDiscount, productDiscountMap);
            }
        } catch (RepositoryException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return super.doStartTag();
    }

    @Override
    public int doEndTag() throws JspException {
        // Clears state inherited from AbstractJCRTag; this class's own fields keep their values.
        resetState();
        return super.doEndTag();
    }

    public JCRNodeWrapper getProduct() {
        return product;
    }

    public void setProduct(JCRNodeWrapper product) {
        this.product = product;
    }

    public String getSuggestedProductList() {
        return suggestedProductList;
    }

    public void setSuggestedProductList(String suggestedProductList) {
        this.suggestedProductList = suggestedProductList;
    }

    public String getProductDiscount() {
        return productDiscount;
    }

    public void setProductDiscount(String productDiscount) {
        this.productDiscount = productDiscount;
    }

}
