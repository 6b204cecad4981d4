/*
 * Looks up the visitor's tracking id and, when it is defined, fetches the visited-product history
 * from the site's store client. Each history id is resolved to a node under the store mount
 * point's "products" folder. The result is published in the page attribute var as a sized
 * iterator. The rendered resource is also tied to a visited-products cache dependency.
 */
package com.jalsarex.jahia.taglib;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.store.VisitedProductClient;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.CFFunctions;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.jsp.JspException;

import org.apache.jackrabbit.commons.iterator.RangeIteratorAdapter;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.taglibs.jcr.AbstractJCRTag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This tag provides the visited products' list for the current store client.
 * A dependency on <store:storeMountPoint/>/visitedProducts followed by the tracking id is added to the current resource.
 */
public class VisitedProductsTagLib extends AbstractJCRTag {

    /**
     * Logger
     */
    protected static final Logger logger = LoggerFactory
            .getLogger(VisitedProductsTagLib.class);

    /**
     * Name of the page attribute that receives the iterator.
     */
    private String var = null;
    /**
     * -1 means no limit on how many history entries are read.
     */
    private long count = -1l;


    @Override
    public int doStartTag() throws JspException {

        // Remove the previous result from the page context.
        pageContext.removeAttribute(var);

        try {

            RenderContext renderContext = getRenderContext();
            renderContext.getMainResource().getNode().getSession();
            String tracking = CFFunctions.getTracking(renderContext);

            // Returns SKIP_BODY without calling super.doStartTag and without setting var, so the
            // page sees no attribute.
            if (tracking.equals("undefined")) {
                return SKIP_BODY;
            }

            List<JCRNodeWrapper> products = new ArrayList<JCRNodeWrapper>();
            StoreProviderFactory storeProviderFactory = StoreProviderFactory.getInstance();
            StoreClient client = storeProviderFactory.getClient(renderContext.getSite().getIdentifier());

            try {

                JsonSource json = VisitedProductClient.getHistory(client);

                if (json != null) {
                    // count limits the number of history entries examined, not the number of
                    // products added. Example: with count 3 and entries a, null, b, c, only a and
                    // b are added.
                    for (int i = 0; i < json.size() && (count == -1 || i < count); i++) {
                        if (json.get(i).isNotNull() && json.get(i).get("id").isNotNull()) {
                            // A missing product node throws; the inner catch ends the loop, and
                            // the products found so far are still published.
                            products.add(getJCRSession().getNode(CFFunctions.getStoreMountPoint(renderContext.getSite()) + "/products/" + json.get(i).get("id").getString()));
                        }
                    }
                }

            } catch (Exception e) {
                // History failures only shorten the list; the dependency and attribute below are
                // still set.
                logger.error(e.getMessage(), e);
            }

            StoreDataSource dataSource = storeProviderFactory.getDataSource(renderContext.getSite().getIdentifier());
            Resource resource = (Resource) pageContext.getRequest().getAttribute("currentResource");
            // Ties the cached HTML to the visited-products path for this tracking value, so
            // flushing that path invalidates this output.
            resource.getDependencies().add(CFFunctions.getStoreMountPoint(renderContext.getSite()) + "/visitedProducts" + dataSource.getTracking()); //add dependency to html cache

            pageContext.setAttribute(var, new RangeIteratorAdapter(products.iterator(), products.size()));
        } catch (RepositoryException ex) {
            logger.error(ex.getMessage(), ex);
        }

        return super.doStartTag();
    }

    @Override
    public int doEndTag() throws JspException {
        // Resets var and count so a reused tag instance does not keep the previous limit.
        var = null;
        count = -1l;
        resetState();
        return super.doEndTag();
    }

    public void setVar(String var) {
        this.var = var;
    }

    public void setCount(long count) {
        this.count = count;
    }

}
