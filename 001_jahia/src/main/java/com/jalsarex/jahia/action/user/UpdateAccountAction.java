/*
 * Updates the user's account details (password, civility, names and birth date) at the pay account
 * service. Request parameters fill an UpdateAccountModel, and an optional form node supplies a
 * birth date format and minimum password length for it. Valid models are sent through
 * AccountClient.updateAccount with a callback that writes the form fields onto a ServerUrlPost,
 * after which flushUser is called on the pay data source. Validation errors come back per field
 * and service errors under msg.global, each with HTTP 200.
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.action.user.model.UpdateAccountModel;
import com.jalsarex.jahia.client.InitServerUrlPostCallback;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.AuthenticationException;
import com.jalsarex.jahia.client.account.exception.NotActiveStateException;
import com.jalsarex.jahia.client.account.exception.UpdateAccountException;
import com.jalsarex.jahia.client.url.ServerUrlPost;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.groups.Default;

import org.apache.commons.lang.StringUtils;
import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;
import org.json.JSONObject;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

public class UpdateAccountAction extends AbstractCFAction {

    private LocalValidatorFactoryBean validatorFactoryBean;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, final JCRSessionWrapper session, Map<String, List<String>> parameters,
            URLResolver urlResolver) throws Exception {
        JSONObject reponse = new JSONObject();


        // Declared final so the anonymous callback below can read it.
        final UpdateAccountModel model = new UpdateAccountModel(parameters);

        final String formNodeId = getParameter(parameters, "formNodeId");
        // Without formNodeId the model keeps whatever format and length it had after construction.
        // The lookup and property reads run outside the try block, so a bad id or a missing
        // property propagates out of doExecute instead of becoming a JSON error.
        if(formNodeId!=null){
            JCRNodeWrapper node = session.getNodeByIdentifier(formNodeId);
            model.setBirthdateFormat(node.getPropertyAsString("birthdateFormat"));
            // Set before validate is called so that constraints on the model see these values.
            model.setMinPasswordLength((int) node.getProperty("minPasswordLength").getLong());
        }

        Set<ConstraintViolation<UpdateAccountModel>> constraintViolations = this.validatorFactoryBean.validate(model, Default.class);
        if (!constraintViolations.isEmpty()) {
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            for (Iterator<ConstraintViolation<UpdateAccountModel>> i = constraintViolations.iterator(); i.hasNext();) {
                ConstraintViolation<UpdateAccountModel> constraint = i.next();
                String propertyName = constraint.getPropertyPath().toString();
                // Class-level constraints report an empty property path; the field name is then
                // read from the constraint's "propertyName" attribute so the message still lands
                // under a field key.
                if(StringUtils.isBlank(propertyName)){
                    propertyName = (String) constraint.getConstraintDescriptor().getAttributes().get("propertyName");
                }
                messages.put(propertyName, constraint.getMessage());
            }
            reponse.put("msg", messages);
            return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
        }

        try{
            PayClient client = getPayClient(renderContext);

            // The callback only writes form parameters onto the ServerUrlPost it is given, reading
            // them from the model that has already passed validation.
            AccountClient.updateAccount(client, new InitServerUrlPostCallback(){

                @Override
                public void initServerUrlPost(ServerUrlPost serverUrl) throws RepositoryException {

                    //create common form params
                    serverUrl.addFormParam("password", model.getPassword());
                    serverUrl.addFormParam("password2", model.getPasswordConfirm());
                    serverUrl.addFormParam("civility", model.getCivility());
                    serverUrl.addFormParam("firstname", model.getFirstname());
                    serverUrl.addFormParam("lastname", model.getLastname());
                    // The birth date is sent from the model's calendar formatted with
                    // "yyyy-MM-dd", e.g. 1990-03-07.
                    serverUrl.addFormParam("birthday", model.getBirthdateAsCalendar(), "yyyy-MM-dd");
                }
            });

            getPayDataSource(renderContext).flushUser();
            
            reponse.put("success", true);
        }catch(NotActiveStateException e) {
            // NotActiveStateException counts as a success that needs email validation: the
            // response gets success true plus emailValidation true, and flushUser is skipped.
            reponse.put("success", true);
            reponse.put("emailValidation", true);
        }catch(UpdateAccountException e) {
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "update.account.error."+e.getMessage()));
            reponse.put("msg", messages);
        } catch(AuthenticationException e) {
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            // Authentication failures use the same "authentication.error." message keys as the
            // login action.
            messages.put("global", getMessage(renderContext, "authentication.error."+e.getMessage()));
            reponse.put("msg", messages);
        }catch (Exception e) {
            this.logger.error("Account creation failed", e);
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "update.account.error.unknown"));
            reponse.put("msg", messages);
        }

        return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
    }

    public void setValidatorFactoryBean(LocalValidatorFactoryBean validatorFactoryBean) {
        this.validatorFactoryBean = validatorFactoryBean;
    }

}
