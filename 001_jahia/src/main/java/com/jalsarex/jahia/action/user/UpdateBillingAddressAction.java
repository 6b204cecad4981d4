/*
 * Replaces the user's billing address at the pay account service with the values posted in the
 * request. Parameters build an AddressModel, which is validated with the Default group, and
 * violations return immediately as per-field messages. A valid model is wrapped with the JCR
 * session in InitServerUrlGetAddressModel and passed to AccountClient.updateBillingAddress. After
 * that, the pay data source's billing address is flushed. Responses are JSON with HTTP 200 and a
 * success flag.
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.action.user.model.AddressModel;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.UpdateBillingAddressException;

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

public class UpdateBillingAddressAction extends AbstractCFAction{

    /**
     * Injected by the setter; doExecute needs it set before the first request.
     */
    private LocalValidatorFactoryBean validatorFactoryBean;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
            URLResolver urlResolver) throws Exception {
        JSONObject reponse = new JSONObject();
        
        // The model is filled directly from the raw request parameter map.
        AddressModel billingAddressModel = new AddressModel(parameters);
        
        //*** validate address model
        Set<ConstraintViolation<AddressModel>> constraintViolations = this.validatorFactoryBean.validate(billingAddressModel, Default.class);
        if(! constraintViolations.isEmpty()){
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            for(Iterator<ConstraintViolation<AddressModel>> i = constraintViolations.iterator(); i.hasNext();){
                ConstraintViolation<AddressModel> constraint = i.next();
                // Each violation is keyed by its property path, so the client can match messages
                // to address fields.
                messages.put(constraint.getPropertyPath().toString(), constraint.getMessage());
            }
            reponse.put("msg", messages);
            return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
        }
        
        try{
            PayClient client = getPayClient(renderContext);
            
            // The same InitServerUrlGetAddressModel wrapper is used when a shipping address is
            // created from the billing address.
            AccountClient.updateBillingAddress(client, new InitServerUrlGetAddressModel(
                    session
                    , billingAddressModel
                    ));

            // Reached only if the update returned normally; a failed update skips the flush.
            getPayDataSource(renderContext).flushBillingAddress();
            
            reponse.put("success", true);
        }catch(UpdateBillingAddressException e) {
            // Failures reported as UpdateBillingAddressException are shown under
            // "update.billing.address.error.<message>".
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "update.billing.address.error."+e.getMessage()));
            reponse.put("msg", messages);
        } catch (Exception e) {
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            // Any other exception yields "update.billing.address.error.unknown" under msg.global
            // and is not logged here.
            messages.put("global", getMessage(renderContext, "update.billing.address.error.unknown"));
            reponse.put("msg", messages);
        }
        
        return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
    }

    public void setValidatorFactoryBean(LocalValidatorFactoryBean validatorFactoryBean) {
        this.validatorFactoryBean = validatorFactoryBean;
    }

}
