/*
 * Registers a new shopper account from a form post and always answers with HTTP 200 and a JSON
 * body whose "success" flag tells the outcome. The request parameters are bound to a
 * CreateAccountModel, optionally tuned by settings on a form node, and validated, and violations
 * are returned as a field-to-message map. A valid model is posted to the account service through a
 * callback that fills the form fields. The action then authenticates with the same credentials,
 * stores the user info in the request context and publishes a login event. Each failure type maps
 * to its own localized message under "msg".
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.action.user.model.CreateAccountModel;
import com.jalsarex.jahia.client.InitServerUrlPostCallback;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.AuthenticationException;
import com.jalsarex.jahia.client.account.exception.CreateAccountException;
import com.jalsarex.jahia.client.account.exception.NotActiveStateException;
import com.jalsarex.jahia.client.url.ServerUrlPost;
import com.jalsarex.jahia.event.CommerceLoginEvent;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.CFRequestContext;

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
import org.jahia.services.SpringContextSingleton;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLGenerator;
import org.jahia.services.render.URLResolver;
import org.jahia.services.seo.urlrewrite.UrlRewriteService;
import org.json.JSONObject;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

public class CreateAccountAction extends AbstractCFAction {

    /**
     * Used only to turn the validation page URL into its outbound, rewritten form.
     */
    private UrlRewriteService urlRewriteService;
    /**
     * Bean Validation engine injected by setter. It must be set before doExecute, which
     * dereferences it on every call.
     */
    private LocalValidatorFactoryBean validatorFactoryBean;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject json = new JSONObject();

        final CreateAccountModel model = new CreateAccountModel(parameters);

        // When a form node is given, it must hold both "birthdateFormat" and "minPasswordLength",
        // since getProperty throws for a missing property. The values are applied before
        // validation so the constraints see them.
        String formNodeId = getParameter(parameters, "formNodeId");
        if (formNodeId != null) {
            JCRNodeWrapper formNode = session.getNodeByIdentifier(formNodeId);
            model.setBirthdateFormat(formNode.getPropertyAsString("birthdateFormat"));
            model.setMinPasswordLength((int) formNode.getProperty("minPasswordLength").getLong());
        }

        // valide the model.
        Set<ConstraintViolation<CreateAccountModel>> violations = validatorFactoryBean.validate(model, Default.class);

        if (!violations.isEmpty()) {
            json.put("success", false);

            JSONObject messages = new JSONObject();
            for (Iterator<ConstraintViolation<CreateAccountModel>> it = violations.iterator(); it.hasNext(); ) {
                ConstraintViolation<CreateAccountModel> violation = it.next();
                // A class-level constraint has an empty property path. Its key then comes from the
                // constraint's "propertyName" attribute, so the message still lands on a form
                // field.
                String key = violation.getPropertyPath().toString();
                if (StringUtils.isBlank(key)) {
                    key = (String) violation.getConstraintDescriptor().getAttributes().get("propertyName");
                }
                // JSONObject.put replaces an earlier value, so when one field has several
                // violations only the last one iterated is reported.
                messages.put(key, violation.getMessage());
            }

            json.put("msg", messages);

            // Returns before any remote call, so an invalid form never reaches the account
            // service.
            return new ActionResult(HttpServletResponse.SC_OK, null, json);
        }

        try {
            final PayClient client = getPayClient(renderContext);
            final String email = model.getEmail();
            final String password = model.getPassword();

            // retrieve the validation url.
            final String emailValidationUrl = getEmailValidationUrl(renderContext, resource);

            // The callback only fills the POST form fields. It captures the final locals, the
            // model and the session, so all values come from the validated model.
            AccountClient.createAccount(client, new InitServerUrlPostCallback() {
                @Override
                public void initServerUrlPost(ServerUrlPost url) throws RepositoryException {
                    url.addFormParam("is_merchant", false);
                    url.addFormParam("merchant_id", client.getMerchantId());
                    url.addFormParam("email", email);
                    url.addFormParam("password", password);
                    url.addFormParam("password2", model.getPasswordConfirm());
                    url.addFormParam("civility", model.getCivility());
                    url.addFormParam("firstname", model.getFirstname());
                    url.addFormParam("lastname", model.getLastname());
                    // The birthdate is always sent as yyyy-MM-dd, whatever birthdateFormat the
                    // form used for input.
                    url.addFormParam("birthday", model.getBirthdateAsCalendar(), "yyyy-MM-dd");
                    url.addFormParam("lphone", model.getPhone());
                    url.addFormParam("road", model.getRoad());
                    url.addFormParam("road2", model.getRoad2());
                    url.addFormParam("extra", model.getExtra());
                    url.addFormParam("city", model.getCity());
                    url.addFormParam("zip_code", model.getPostalCode());
                    // Country, state and substate arrive as form values that extractNodeCode
                    // converts using the JCR session before sending.
                    url.addFormParam("country", extractNodeCode(session, model.getCountry()));
                    url.addFormParam("admin1", extractNodeCode(session, model.getState()));
                    // "admin2" is omitted entirely when no substate was chosen, not sent empty.
                    if (StringUtils.isNotEmpty(model.getSubstate()))
                        url.addFormParam("admin2", extractNodeCode(session, model.getSubstate()));
                    url.addFormParam("validation_url", emailValidationUrl);
                    url.addFormParam("from_name", client.getFromName());
                    url.addFormParam("from_email", client.getFromEmail());
                    // Only the exact string "true" enables the shipping address. Any other value,
                    // including null or "TRUE", sends false.
                    url.addFormParam("withShippingAddress", "true".equals(model.getCreateShippingAddress()));
                    url.addFormParam("locale", renderContext.getMainResourceLocale().toString());
                }
            });

            // Logs in immediately with the just-registered credentials. The request context and
            // the login event below depend on this result, so their order matters.
            JsonSource authResult = AccountClient.authenticateClient(client, email, password);
            CFRequestContext.setConnectedUserInfosAsJson(authResult);
            // Published after the request context is populated. The event carries the site key,
            // the raw auth JSON, both data source mount points and the request.
            SpringContextSingleton.getInstance().publishEvent(new CommerceLoginEvent(this, renderContext.getSite().getSiteKey(), (JSONObject) authResult.getValue(), getPayDataSource(renderContext).getMountPoint(), getStoreDataSource(renderContext).getMountPoint(), req));

            json.put("success", true);
        } catch (NotActiveStateException ex) {
            // special not active exception (until the user click on the validation link). Consider that the account is
            // well created.
            json.put("success", true);
            // Tells the client that the user must confirm by email before logging in, instead of
            // treating the account as connected.
            json.put("emailValidation", true);
        } catch (CreateAccountException ex) {
            json.put("success", false);

            JSONObject messages = new JSONObject();
            // getSource names the offending field. For example, source "email" with message
            // "exists" yields msg.email set to the text for "create.account.error.exists"; with no
            // source the text goes under "global".
            if (ex.getSource() != null) {
                messages.put(ex.getSource(), getMessage(renderContext, "create.account.error." + ex.getMessage()));
            } else {
                messages.put("global", getMessage(renderContext, "create.account.error." + ex.getMessage()));
            }
            json.put("msg", messages);
        } catch (AuthenticationException ex) {
            json.put("success", false);

            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "authentication.error." + ex.getMessage()));
            json.put("msg", messages);
        } catch (Exception ex) {
            // Only this catch-all branch logs; the expected business failures above are reported
            // to the client without logging.
            logger.error("Account creation failed", ex);
            json.put("success", false);
            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "create.account.error.unknown"));
            json.put("msg", messages);
        }

        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }

    /**
     * Reads the page referenced by "pay:emailValidationPage" on the site's "pay-settings" node and
     * builds its "validateEmail" action URL. That URL is passed through URL rewriting and prefixed
     * with the server part to make it absolute.
     */
    private String getEmailValidationUrl(RenderContext renderContext, Resource resource) throws Exception {
        JCRNodeWrapper page = (JCRNodeWrapper) renderContext.getSite().getNode("pay-settings").getProperty("pay:emailValidationPage").getNode();

        // build absolute URL.
        URLGenerator urlGenerator = renderContext.getURLGenerator();
        // The render context may carry no URL generator, so one is built from the current resource
        // instead.
        if (urlGenerator == null)
            urlGenerator = new URLGenerator(renderContext, resource);
        String targetUrl = urlGenerator.getServer();
        targetUrl += urlRewriteService.rewriteOutbound(urlGenerator.buildURL(page, "validateEmail", "do"), renderContext.getRequest(), renderContext.getResponse());

        return targetUrl;
    }

    public void setUrlRewriteService(UrlRewriteService urlRewriteService) {
        this.urlRewriteService = urlRewriteService;
    }

    public void setValidatorFactoryBean(LocalValidatorFactoryBean validatorFactoryBean) {
        this.validatorFactoryBean = validatorFactoryBean;
    }
}
