/*
 * Adds a shipping address to the connected user's account from a form post and always answers with
 * HTTP 200 and a JSON body. The parameters are bound to an AddressModel and validated, and
 * violations are returned keyed by property path before any remote call. A valid model is sent
 * through AccountClient using an InitServerUrlGetAddressModel built from the session and the
 * model. The shipping address list held by the pay data source is then flushed. Errors become a
 * localized message under "msg.global".
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.action.user.model.AddressModel;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.CreateShippingAddressException;

import java.util.Iterator;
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

public class CreateShippingAddressAction extends AbstractCFAction {

    /**
     * Injected by setter and required before doExecute, which uses it on every call.
     */
    private LocalValidatorFactoryBean validatorFactoryBean;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject json = new JSONObject();

        final AddressModel model = new AddressModel(parameters);

        // valide the model.
        Set<ConstraintViolation<AddressModel>> violations = validatorFactoryBean.validate(model, Default.class);

        if (!violations.isEmpty()) {
            json.put("success", false);

            JSONObject messages = new JSONObject();
            for (Iterator<ConstraintViolation<AddressModel>> it = violations.iterator(); it.hasNext(); ) {
                ConstraintViolation<AddressModel> violation = it.next();
                // The property path is used as is, with no fallback, so a class-level violation is
                // keyed by the empty string.
                messages.put(violation.getPropertyPath().toString(), violation.getMessage());
            }

            json.put("msg", messages);

            return new ActionResult(HttpServletResponse.SC_OK, null, json);
        }

        try {
            PayClient client = getPayClient(renderContext);

            // The session is passed along so the address values can be resolved against the
            // repository while the request is built.
            AccountClient.createShippingAddress(client, new InitServerUrlGetAddressModel(session, model));

            // flush shipping addresses list
            getPayDataSource(renderContext).flushShippingAddressList();

            json.put("success", true);
        } catch (CreateShippingAddressException ex) {
            json.put("success", false);

            JSONObject messages = new JSONObject();
            // The exception message becomes the key suffix, for example
            // "create.shipping.address.error.x" for message "x".
            messages.put("global", getMessage(renderContext, "create.shipping.address.error." + ex.getMessage()));
            json.put("msg", messages);
        } catch (Exception ex) {
            json.put("success", false);

            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "create.shipping.address.error.unknown"));
            json.put("msg", messages);
        }

        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }

    public void setValidatorFactoryBean(LocalValidatorFactoryBean validatorFactoryBean) {
        this.validatorFactoryBean = validatorFactoryBean;
    }

}
