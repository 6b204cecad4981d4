/*
 * JSP tag that fetches the products linked to a given product node through
 * LearningClient.cooccurences, keyed by the node's id property. It exposes them under var as a
 * RangeIterator of product nodes below the store mount point. Repository and JSON errors are
 * logged and leave var unset.
 */
package com.jalsarex.jahia.taglib;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.learning.LearningClient;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.util.CFFunctions;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.jsp.JspException;

import org.apache.jackrabbit.commons.iterator.RangeIteratorAdapter;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.taglibs.jcr.AbstractJCRTag;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CooccurencesTagLib extends AbstractJCRTag {

    protected static final Logger logger = LoggerFactory.getLogger(CooccurencesTagLib.class);

    private JCRNodeWrapper product;
    private String var;

    @Override
    public int doStartTag() throws JspException {
        // Removing first means a failure below does not leave an earlier iterator in place.
        pageContext.removeAttribute(var);

        RenderContext renderContext = getRenderContext();

        try {
            StoreProviderFactory factory = StoreProviderFactory.getInstance();
            StoreClient storeClient = factory.getClient(renderContext.getSite().getIdentifier());
            String productId = product.getPropertyAsString("id");
            String[] ids = LearningClient.cooccurences(storeClient, productId);
            String mountPoint = CFFunctions.getStoreMountPoint(renderContext);
            List<JCRNodeWrapper> nodes = new ArrayList<JCRNodeWrapper>();
            // A null result gives an empty iterator of size 0 rather than no attribute.
            if (ids != null) {
                for (String id : ids) {
                    nodes.add(getJCRSession().getNode(mountPoint + "/products/" + id));
                }
            }
            // The adapter carries the list size so the page can read the count without walking the
            // nodes.
            pageContext.setAttribute(var, new RangeIteratorAdapter(nodes.iterator(), nodes.size()));
        } catch (RepositoryException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (JSONException ex) {
            logger.error(ex.getMessage(), ex);
        }

        return super.doStartTag();
    }

    @Override
    public int doEndTag() throws JspException {
        resetState();
        return super.doEndTag();
    }

    public void setProduct(JCRNodeWrapper product) {
        this.product = product;
    }

    public void setVar(String var) {
        this.var = var;
    }
}
