/*
 * Deletes the product comment that is the rendered resource. The nearest "store:product" ancestor
 * gives the product id, and the comment is identified to the product data source by both its node
 * name and its "uuid" property. No exception is caught here, so any failure propagates to the
 * caller.
 */
package com.jalsarex.jahia.action.comment;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.datasource.store.ProductExternalSubDataSource;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRContentUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;

public class DeleteCommentAction extends AbstractCFAction {

    private ProductExternalSubDataSource productDS;

    public void setProductDS(ProductExternalSubDataSource productDS) {
        this.productDS = productDS;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JCRNodeWrapper commentNode = resource.getNode();
        // Walks up from the comment to its enclosing product, because the comment node does not
        // hold the product id itself.
        JCRNodeWrapper productNode = JCRContentUtils.getParentOfType(commentNode, "store:product");
        String productId = productNode.getPropertyAsString("id");
        String uuid = commentNode.getPropertyAsString("uuid");
        // The comment is addressed by both its JCR node name and its stored "uuid", and both
        // values are read from the same node.
        productDS.deleteComment(getStoreDataSource(renderContext), productId, commentNode.getName(), uuid);

        return ActionResult.OK;
    }

}
