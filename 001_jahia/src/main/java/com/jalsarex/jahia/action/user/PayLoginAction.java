/*
 * Logs a shopper in against the pay account service from an email and password form. Bean
 * validation checks the input first, and on violations the action returns at once with per-field
 * messages. Otherwise it authenticates, stores the returned user data in the request context,
 * flushes the store cart for some sites, records the active shipping country and state, and
 * publishes a CommerceLoginEvent. It then hands back any redirect saved in the HTTP session before
 * login. Branches answer with HTTP 200 and a JSON body whose "success" flag gives the outcome.
 */
package com.jalsarex.jahia.action.user;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.action.user.model.LoginModel;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.AuthenticationException;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.event.CommerceLoginEvent;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.ActiveCountryStateShipping;
import com.jalsarex.jahia.model.ShippingInfo;
import com.jalsarex.jahia.util.CFRequestContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.ConstraintViolation;
import javax.validation.groups.Default;

import org.jahia.bin.ActionResult;
import org.jahia.services.SpringContextSingleton;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;
import org.json.JSONObject;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

public class PayLoginAction extends AbstractCFAction{
    
    /**
     * Injected through setValidatorFactoryBean; doExecute dereferences it on each call, so it must
     * be set before the action handles a request.
     */
    private LocalValidatorFactoryBean validatorFactoryBean;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
            URLResolver urlResolver) throws Exception {
        JSONObject reponse = new JSONObject();
        
        LoginModel login = new LoginModel();
        login.setEmail(getParameter(parameters, "email"));
        login.setPassword(getParameter(parameters, "password"));
        
        // Only the Default group is validated, so constraints declared in other groups on
        // LoginModel are not checked here.
        Set<ConstraintViolation<LoginModel>> constraintViolations = this.validatorFactoryBean.validate(login, Default.class);
        if(! constraintViolations.isEmpty()){
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            for(Iterator<ConstraintViolation<LoginModel>> i = constraintViolations.iterator(); i.hasNext();){
                ConstraintViolation<LoginModel> constraint = i.next();
                // Keys are the property paths, for example "email", so the client can show each
                // message beside its field; a second violation on the same property overwrites the
                // first.
                messages.put(constraint.getPropertyPath().toString(), constraint.getMessage());
            }
            reponse.put("msg", messages);
            return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
        }
        
        try{
            PayClient client = getPayClient(renderContext);
            
            // An AuthenticationException thrown from here or from any later step is reported under
            // "authentication.error." followed by its message.
            JsonSource authObject = AccountClient.authenticateClient(client, login.getEmail(), login.getPassword());
            
            // Stores the authentication result for the rest of the request before the cart flush,
            // shipping info and event below run.
            CFRequestContext.setConnectedUserInfosAsJson(authObject);

            JCRSiteNode site = renderContext.getSite();

            JCRNodeWrapper node = site.getNode("store-settings");
            
            // The cart is flushed only for sites whose store-settings node carries the
            // store:trackingName property; the data source is looked up by the site's identifier.
            if(node.hasProperty("store:trackingName")){
                StoreProviderFactory factory = StoreProviderFactory.getInstance();
                StoreDataSource storeDS = factory.getDataSource(site.getIdentifier());
                storeDS.flushCart();
            }

            //*** get the active country/state/shipping
            ActiveCountryStateShipping activeCountryState = AccountClient.getActiveCountryState(getPayClient(renderContext));
            // The active country and state codes are saved together as a ShippingInfo in the
            // request context.
            String activeCountry = activeCountryState.getCountryCode();
            String activeState = activeCountryState.getStateCode();
            CFRequestContext.setShippingInfo(new ShippingInfo(activeCountry, activeState));

            //*** publish a CommerceLoginEvent with the mount points
            SpringContextSingleton.getInstance().publishEvent(
                    new CommerceLoginEvent(
                          this
                        , site.getSiteKey()
                        , (JSONObject) authObject.getValue()
                        , getPayDataSource(renderContext).getMountPoint()
                        , getStoreDataSource(renderContext).getMountPoint()
                        , req)
                    );
            
            //*** check if a redirection was defined
            HttpSession httpSession = req.getSession();
            // The session attribute holds the URL requested before authentication; removing it at
            // once means the redirect is returned for one login only.
            String redirection = (String) httpSession.getAttribute("__cf_targetUrlBeforeAuthentication");
            if(redirection!=null){
                
                httpSession.removeAttribute("__cf_targetUrlBeforeAuthentication");
                reponse.put("redirect", redirection);
            }

            reponse.put("success", true);
        }catch(AuthenticationException e) {
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "authentication.error."+e.getMessage()));
            reponse.put("msg", messages);
        } catch (Exception e) {
            // Unexpected failures are logged with their stack trace and shown as
            // "authentication.error.unknown" under msg.global.
            this.logger.error("Authentication failed", e);
            reponse.put("success", false);
            JSONObject messages = new JSONObject();
            messages.put("global", getMessage(renderContext, "authentication.error.unknown"));
            reponse.put("msg", messages);
        }
        
        return new ActionResult(HttpServletResponse.SC_OK, null, reponse);
    }

    public void setValidatorFactoryBean(LocalValidatorFactoryBean validatorFactoryBean) {
        this.validatorFactoryBean = validatorFactoryBean;
    }
}
