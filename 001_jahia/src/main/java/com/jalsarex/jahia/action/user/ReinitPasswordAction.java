/*
 * Starts the forgotten-password flow by validating the submitted email with bean validation and
 * then asking the account service to send the user a new password. The request sent to
 * AccountClient combines that email with the sender name, sender address and merchant id
 * configured on the PayClient, and with the locale of the rendered page. Validation errors return
 * per field and service errors under msg.global, each with HTTP 200 and a success flag.
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.action.user.model.ForgotPasswordModel;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.SendNewPasswordException;
import com.jalsarex.jahia.client.account.request.SendNewPasswordRequest;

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

public class ReinitPasswordAction extends AbstractCFAction{
    
    /**
     * Injected through the setter and needed before doExecute runs, since validation dereferences
     * it.
     */
    private LocalValidatorFactoryBean validatorFactoryBean;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
            URLResolver urlResolver) throws Exception {
        JSONObject reponse = new JSONObject();
        
        ForgotPasswordModel forgotPassword = new ForgotPasswordModel();
        forgotPassword.setEmail(getParameter(parameters, "email"));
        
        Set<ConstraintViolation<ForgotPasswordModel>> constraintViolations = this.validatorFactoryBean.validate(forgotPassword, Default.class);
        if(! constraintViolations.isEmpty()){
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            for(Iterator<ConstraintViolation<ForgotPasswordModel>> i = constraintViolations.iterator(); i.hasNext();){
                ConstraintViolation<ForgotPasswordModel> constraint = i.next();
                // Each invalid property maps to its message, e.g. {"email": "<message>"}; a later
                // violation on the same property replaces the earlier one.
                messages.put(constraint.getPropertyPath().toString(), constraint.getMessage());
            }
            reponse.put("msg", messages);
            // Returns before any PayClient call, so invalid input never reaches the account
            // service.
            return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
        }
        
        try{
            PayClient client = getPayClient(renderContext);
            
            SendNewPasswordRequest request = new SendNewPasswordRequest();
            request.setEmail(forgotPassword.getEmail());
            request.setFromEmail(client.getFromEmail());
            request.setFromName(client.getFromName());
            request.setMerchantId(client.getMerchantId());
            // The locale string comes from Locale.toString, so a page rendered in French for
            // France gives "fr_FR".
            request.setLocale(renderContext.getMainResourceLocale().toString());

            AccountClient.sendNewPassword(client, request);

            
            // On success the response also carries the localized "forgotPassword.success" text so
            // the client can show a confirmation.
            reponse.put("success", true);
            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "forgotPassword.success"));
            reponse.put("msg", messages);
        }catch(SendNewPasswordException e) {
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            // A SendNewPasswordException with message m selects the key "forgotPassword.error.m".
            messages.put("global", getMessage(renderContext, "forgotPassword.error."+e.getMessage()));
            reponse.put("msg", messages);
        } catch (Exception e) {
            // Other failures are logged and reported with the generic
            // "forgotPassword.error.unknown" text.
            this.logger.error("Reinit password failed", e);
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "forgotPassword.error.unknown"));
            reponse.put("msg", messages);
        }
        
        return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
    }

    public void setValidatorFactoryBean(LocalValidatorFactoryBean validatorFactoryBean) {
        this.validatorFactoryBean = validatorFactoryBean;
    }
}
