/*
 * Adds a review comment to the product node being rendered. It reads the product id, subject, text
 * and rating from the form, and it derives a child name under the product's "comments" node that
 * is not yet taken. It then hands everything to the product data source, together with the store
 * data source of the current render context. Failures never leave the method: each one becomes a
 * localized "formError" session attribute, and the action still returns OK.
 */
package com.jalsarex.jahia.action.comment;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.product.exception.CreateCommentException;
import com.jalsarex.jahia.datasource.store.ProductExternalSubDataSource;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRContentUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;

public class AddStoreCommentAction extends AbstractCFAction {

    /**
     * Injected by setter and needed before doExecute runs; it performs the remote comment
     * creation.
     */
    private ProductExternalSubDataSource productDS;

    public void setProductDS(ProductExternalSubDataSource productDS) {
        this.productDS = productDS;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map parameters,
            URLResolver urlResolver) throws Exception {
        try {
            JCRNodeWrapper node = resource.getNode();
            String productId = node.getPropertyAsString("id");
            String subject = getParameter(parameters, "jcr:title");
            // The name comes from the subject and is resolved against the existing children of
            // "<product path>/comments". If that node is absent, session.getNode throws and the
            // generic catch below handles it.
            String nodeName = getNodeName(session.getNode(node.getPath() + "/comments"), subject);
            String comment = getParameter(parameters, "content");
            int notation = getIntParameter(parameters, "notation");

            productDS.addComment(getStoreDataSource(renderContext), productId, nodeName, notation, subject, comment);
        } catch (CreateCommentException ex) {
            // The exception message becomes a message-key suffix, so a CreateCommentException with
            // message "x" shows the text stored under "addComment.error.x".
            req.getSession().setAttribute("formError", getMessage(renderContext, "addComment.error." + ex.getMessage()));
        } catch (Exception ex) {
            req.getSession().setAttribute("formError", getMessage(renderContext, "addComment.error.unknown"));
        }

        // OK is returned on failure too, so the page can detect an error only through the
        // "formError" session attribute.
        return ActionResult.OK;
    }

    /**
     * generateNodeName turns the free-text subject into a legal JCR name, and
     * findAvailableNodeName alters it when a child of node already uses that name.
     */
    private String getNodeName(JCRNodeWrapper node, String subject) {
        String nodeName = JCRContentUtils.generateNodeName(subject);
        return JCRContentUtils.findAvailableNodeName(node, nodeName);
    }


}
