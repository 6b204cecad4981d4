/*
 * JSP tag that asks the store to compare the products whose ids it was given and exposes two page
 * attributes. varNodes holds the product nodes under the store mount point, in the order of the
 * ids the response returns. varProperties maps each compared property's label to its values, both
 * in the page language when a translation exists. Setters supply the ids and attribute names, and
 * doEndTag clears them.
 */
package com.jalsarex.jahia.taglib;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.product.ProductClient;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.CFFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.taglibs.jcr.AbstractJCRTag;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareProductsTagLib extends AbstractJCRTag {

    protected static final Logger logger = LoggerFactory.getLogger(CompareProductsTagLib.class);

    private List<String> ids;
    private String varNodes;
    private String varProperties;

    @Override
    public int doStartTag() throws JspException {
        // Both attributes are removed first, so a failure below leaves neither set rather than
        // values from an earlier use of the same names.
        pageContext.removeAttribute(varNodes);
        pageContext.removeAttribute(varProperties);

        RenderContext renderContext = getRenderContext();

        try {
            StoreProviderFactory factory = StoreProviderFactory.getInstance();
            StoreClient storeClient = factory.getClient(renderContext.getSite().getIdentifier());
            String mountPoint = CFFunctions.getStoreMountPoint(renderContext);

            // The ids are sent as one comma-joined string, e.g. [a, b] becomes a,b.
            JsonSource json = ProductClient.compareProducts(storeClient, StringUtils.join(ids, ","));
            List<JCRNodeWrapper> nodes = new ArrayList<JCRNodeWrapper>();
            // Nodes follow the ids in the response, not the requested list; a path that cannot be
            // found raises a RepositoryException, which is logged and leaves both attributes
            // unset.
            for (String id : json.get("ids").getStringArray()) {
                nodes.add(getJCRSession().getNode(mountPoint + "/products/" + id));
            }
            pageContext.setAttribute(varNodes, nodes);

            final String language = renderContext.getMainResource().getLocale().getLanguage();
            // A HashMap keeps no response order, and a label seen twice replaces the earlier
            // values.
            Map<String,List<String>> properties = new HashMap<String, List<String>>();
            if (json.get("result").isNotNull()) {
                JsonSource propres = json.get("result");
                for (int i = 0; i < propres.size(); i++) {
                    JsonSource propres_ = propres.get(i);
                    // The label under the page language code wins; otherwise the default label is
                    // used. Values below use the same fallback.
                    String propName = propres_.get(language).isNotNull() ? propres_.get(language).getString() : propres_.get("label").getString();

                    List<String> propValues = new ArrayList<String>();
                    JsonSource vals = propres_.get("values");
                    for (int j = 0; j < vals.size(); j++) {
                        JsonSource vals_ = vals.get(j);
                        String value = vals_.get(language).isNotNull() ? vals_.get(language).getString() : vals_.get("value").getString();
                        propValues.add(value);
                    }
                    properties.put(propName, propValues);
                }
            }
            pageContext.setAttribute(varProperties, properties);
        } catch (RepositoryException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (JSONException ex) {
            logger.error(ex.getMessage(), ex);
        }

        return super.doStartTag();
    }

    @Override
    public int doEndTag() throws JspException {
        ids = null;
        varNodes = null;
        varProperties = null;
        resetState();
        return super.doEndTag();
    }

    /**
     * StringUtils.split drops empty tokens, so a,,b gives [a, b].
     */
    public void setIds(String ids) {
        this.ids = Arrays.asList(StringUtils.split(ids, ","));
    }

    public void setVarNodes(String varNodes) {
        this.varNodes = varNodes;
    }

    public void setVarProperties(String varProperties) {
        this.varProperties = varProperties;
    }
}
