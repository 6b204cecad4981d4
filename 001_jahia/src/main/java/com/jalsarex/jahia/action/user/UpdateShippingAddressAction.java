/*
 * Handles a request to change an existing shipping address. It builds an AddressWithIdModel from
 * the request parameters and the resource node's "uuid" property, and validates it with the
 * injected Bean Validation factory. It stops with per-field messages if any constraint fails.
 * Otherwise it sends the update through AccountClient and the request's PayClient, then flushes
 * the pay data source's shipping address list. It always answers HTTP 200 with a JSON body whose
 * "success" flag and "msg" object carry the outcome.
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.action.user.model.AddressWithIdModel;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.UpdateShippingAddressException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.groups.Default;

import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;
import org.json.JSONObject;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

/**
 * Jahia Action to update a shipping address
 * Input parameters : see AddressWithIdModel
 * Output parameters :
 * - success : Boolean value (true if no error occurred)
 * - msg : Error messages by field if an error occurred
 */
public class UpdateShippingAddressAction extends AbstractCFAction {

    /**
     * Set only through setValidatorFactoryBean; doExecute uses it without a null check, so it must
     * be injected before the first request.
     */
    private LocalValidatorFactoryBean validatorFactoryBean;

    @Override
    public ActionResult doExecute(HttpServletRequest httpServletRequest, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject result = new JSONObject();
        // The address id comes from the current resource node's "uuid" property, not from the
        // request parameters.
        AddressWithIdModel address = new AddressWithIdModel(parameters, resource.getNode().getPropertyAsString("uuid"));

        // Only the Default group is checked. Constraints on other groups are ignored here.
        final Set<ConstraintViolation<AddressWithIdModel>> violations = validatorFactoryBean.validate(address, Default.class);
        if (!violations.isEmpty()) {
            result.put("success", false);
            JSONObject messages = new JSONObject();
            for (ConstraintViolation<AddressWithIdModel> violation : violations) {
                // Messages are keyed by property path, e.g. "phone". If two violations hit the
                // same path, the later put overwrites the earlier one, and the set's iteration
                // order decides which message survives.
                messages.put(violation.getPropertyPath().toString(), violation.getMessage());
            }
            result.put("msg", messages);
            // Returning here means an invalid address never reaches the remote update or the
            // flush.
            return new ActionResult(HttpServletResponse.SC_OK, null, result);
        }

        try {
            PayClient payClient = getPayClient(renderContext);

	        AccountClient.updateShippingAddress(payClient, new InitServerUrlGetAddressWithIdModel(session, address));
            // Runs only if updateShippingAddress returned without throwing, so a failed update
            // leaves the list untouched.
            getPayDataSource(renderContext).flushShippingAddressList();

            result.put("success", true);
        } catch (UpdateShippingAddressException e) {
            result.put("success", false);
            JSONObject messages = new JSONObject();
            // The message key is suffixed with the exception's message, e.g. a message "x" looks
            // up "update.shipping.address.error.x".
            messages.put("global", getMessage(renderContext, "update.shipping.address.error." + e.getMessage()));
            result.put("msg", messages);
        } catch (Exception e) {
            result.put("success", false);
            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "update.shipping.address.error.unknown"));
            result.put("msg", messages);
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, result);
    }

    @SuppressWarnings("unused")
    public void setValidatorFactoryBean(LocalValidatorFactoryBean validatorFactoryBean) {
        this.validatorFactoryBean = validatorFactoryBean;
    }
}
