/*
 * Exposes the connected user's billing address as one pay:billingAddress node, with no children,
 * at /users/<uuid>/billingAddress. With useCache set, the data source's cache is consulted first;
 * on a miss the path must match the pattern and path.first() must equal the connected user's uuid,
 * otherwise null is returned. The address is read from the JSON returned by
 * AccountClient.getConnectedUser, copied into string properties, and linked to country, state and
 * substate nodes resolved by code through the data source before the result is cached. The static
 * helper goes the other way, copying a node's properties into an AddressModel.
 */
package com.jalsarex.jahia.datasource.pay;

import com.jalsarex.jahia.action.user.model.AddressModel;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.datasource.PayDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRPropertyWrapper;
import org.json.JSONException;

/**
 * This class is a sub DataSource to manage the nodes <code>pay:billingAddress</code> exposed by
 * the <code>PayDataSource</code> under the path <code>/users/[uuid]/billingAddress</code>
 */
public class BillingAddressSubDataSource extends AbstractPaySubDataSource {

    /**
     * The uuid segment allows letters, digits and hyphens: "/users/ab-12/billingAddress" matches,
     * "/users/ab_12/billingAddress" does not.
     */
    private static Pattern BILLING_ADDRESS_PATTERN = Pattern.compile("^/users/([A-Za-z0-9-]+)/billingAddress$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[]{"pay:billingAddress"};
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(BILLING_ADDRESS_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(PayDataSource ds, PayClient client, PathMatcher path, boolean useCache) throws JSONException {
        // Passing useCache as false skips the cache lookup and always reloads from the client.
        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;
        if (externalData == null) {
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            // Only the connected user's own address is served; a path holding another uuid, or no
            // connected user, yields null.
            if (path.isMatches(BILLING_ADDRESS_PATTERN) && userInfos != null &&
                    path.first().equals(userInfos.getUuid())) {
                JsonSource json = AccountClient.getConnectedUser(client);
                // No node is built when the user JSON is missing or its "address" value is null.
                if (json != null && json.get("address").isNotNull()) {
                    JsonSource jsonAddress = json.get("address");
                    externalData = createExternalData(ds, "pay:billingAddress", path.getSource());
                    externalData.setProperty("civility", jsonAddress.get("civility", "name").getString());
                    externalData.setProperty("firstname", jsonAddress.get("firstName").getString());
                    externalData.setProperty("lastname", jsonAddress.get("lastName").getString());
                    externalData.setProperty("phone", jsonAddress.get("telephone", "lphone").getString());
                    externalData.setProperty("road", jsonAddress.get("road").getString());
                    externalData.setProperty("road2", jsonAddress.get("road2").getString());
                    externalData.setProperty("extra", jsonAddress.get("extra").getString());
                    externalData.setProperty("city", jsonAddress.get("city").getString());
                    // The JSON "zipCode" value is exposed as the node's "postalCode" property.
                    externalData.setProperty("postalCode", jsonAddress.get("zipCode").getString());

                    String countryCode = jsonAddress.get("country").getString();
                    String stateCode = jsonAddress.get("admin1").getString();
                    String substateCode = jsonAddress.get("admin2").getString();
                    // Country and state references are added from the codes in every case; the
                    // data source methods resolve a code to the referenced value.
                    externalData.addRefProperty("country", ds.getCountry(countryCode));
                    externalData.addRefProperty("state", ds.getState(countryCode, stateCode));
                    // The substate reference is added only when the JSON "admin2" value is
                    // present.
                    if (substateCode != null) {
                        externalData.addRefProperty("substate", ds.getSubState(countryCode, stateCode, substateCode));
                    }

                    ds.getCache().set(externalData);
                }
                ds.getCache().set(externalData);
            }
        }
        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(PayDataSource ds, PayClient client, PathMatcher path, boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        if (children == null) {
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            if (path.isMatches(BILLING_ADDRESS_PATTERN) && userInfos != null &&
                    path.first().equals(userInfos.getUuid())) {
                // The node has no children; the empty list is cached so later calls with useCache
                // return it without the user checks.
                children = new ArrayList<String>();
                ds.getCache().setChildren(path, children);
            }
        }
        return children;
    }

    @Override
    public List<String> executeQuery(PayDataSource ds, PayClient client, String nodeType, ExternalQuery query) throws RepositoryException, JSONException {
        return null;
    }

    /**
     * Does nothing when no user is connected; otherwise targets the connected user's billing
     * address path.
     */
    public void flushBillingAddress(PayDataSource ds) {
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        if (userInfos != null) {
            flushOutputCache(ds, "/users/" + userInfos.getUuid() + "/billingAddress", false);
        }
    }

    /**
     * Text properties are copied as strings, while country, state and substate are passed to the
     * model as the paths of the nodes those properties reference.
     */
    public static void initModelWithBillingAddress(AddressModel model, JCRNodeWrapper node) throws RepositoryException {
        model.setCivility(node.getPropertyAsString("civility"));
        model.setFirstname(node.getPropertyAsString("firstname"));
        model.setLastname(node.getPropertyAsString("lastname"));
        model.setPhone(node.getPropertyAsString("phone"));
        model.setRoad(node.getPropertyAsString("road"));
        model.setRoad2(node.getPropertyAsString("road2"));
        model.setExtra(node.getPropertyAsString("extra"));
        model.setCity(node.getPropertyAsString("city"));
        model.setPostalCode(node.getPropertyAsString("postalCode"));
        model.setCountry(getNodePath(node, "country"));
        model.setState(getNodePath(node, "state"));
        model.setSubstate(getNodePath(node, "substate"));
    }

    /**
     * Returns null when the node is null, lacks the property, or the property resolves to no node.
     */
    private static String getNodePath(JCRNodeWrapper node, String property) throws RepositoryException {
        if (node != null && node.hasProperty(property)) {
            JCRPropertyWrapper propertyWrapper = node.getProperty(property);
            if (propertyWrapper != null && propertyWrapper.getNode() != null) {
                return propertyWrapper.getNode().getPath();
            }
        }
        return null;
    }

}
