/*
 * Exposes the connected user's shipping addresses as a list node /users/<uuid>/shippingAddress,
 * with one child node per address uuid. Both lookups are answered only when the uuid in the path
 * equals the connected user's uuid. Otherwise they return null. Loading goes through
 * loadServerAndStoreAddress, which fetches the whole list from AccountClient and caches every
 * address node and the list's children. It also stores the active address in the current external
 * session, and the getters and setters of the selected address read and write that session. A
 * single address is therefore found only after the whole list has been loaded into the cache.
 */
package com.jalsarex.jahia.datasource.pay;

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

import org.jahia.modules.external.ExternalContentStoreProvider;
import org.jahia.modules.external.ExternalQuery;
import org.jahia.modules.external.ExternalSessionImpl;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRPropertyWrapper;
import org.json.JSONException;

public class ShippingAddressSubDataSource extends AbstractPaySubDataSource {

    /**
     * Matches a list path such as /users/ab-12/shippingAddress; the user id may hold letters,
     * digits and hyphens.
     */
    private static Pattern SHIPPING_ADDRESS_LIST_PATTERN = Pattern
            .compile("^/users/([A-Za-z0-9-]+)/shippingAddress$");

    private static Pattern SHIPPING_ADDRESS_PATTERN = Pattern
            .compile("^/users/([A-Za-z0-9-]+)/shippingAddress/([A-Za-z0-9-]+)$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[] { "pay:shippingAddressList", "pay:shippingAddress" };
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(SHIPPING_ADDRESS_LIST_PATTERN)
                || path.isMatches(SHIPPING_ADDRESS_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(
            PayDataSource ds, PayClient client, PathMatcher path, boolean useCache) throws JSONException {
        ExternalDataProperties externalData = useCache ? ds.getCache()
                .getByPath(path) : null;
        if (externalData == null) {
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();

            // The path's first segment must be the connected user's uuid; with no connected user
            // or a different uuid, this method returns null.
            if (path.isMatches(SHIPPING_ADDRESS_LIST_PATTERN)
                    && userInfos != null
                    && path.first().equals(userInfos.getUuid())) {
                externalData = createExternalData(
                        ds, "pay:shippingAddressList", path);
                ds.getCache().set(externalData);
            } else if (path.isMatches(SHIPPING_ADDRESS_PATTERN)
                    && userInfos != null
                    && path.first().equals(userInfos.getUuid())) {
                // Addresses have no client call of their own. For /users/ab-12/shippingAddress/x9
                // the whole list is loaded under the parent /users/ab-12/shippingAddress, and then
                // the cache is read. The result is null if x9 was not in the list.
                loadServerAndStoreAddress(
                        ds, client, path.getParent().getSource());
                externalData = ds.getCache().getByPath(path);
            }
        }
        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(PayDataSource ds, PayClient client,
            PathMatcher path, boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path)
                : null;
        if (children == null) {
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            if (path.isMatches(SHIPPING_ADDRESS_LIST_PATTERN)
                    && userInfos != null
                    && path.first().equals(userInfos.getUuid())) {
                
                // Children are the uuids of the fetched addresses; the same user check as above
                // applies.
                children = loadServerAndStoreAddress(
                        ds, client, path.getSource());
                ds.getCache().setChildren(path, children);
            } else if (path.isMatches(SHIPPING_ADDRESS_PATTERN)
                    && userInfos != null
                    && path.first().equals(userInfos.getUuid())) {
                // An address node is a leaf, so it gets an empty child list.
                children = new ArrayList<String>();
                ds.getCache().setChildren(path, children);
            }
        }
        return children;
    }

    @Override
    public List<String> executeQuery(PayDataSource ds, PayClient client,
            String nodeType, ExternalQuery query) throws RepositoryException, JSONException {
        // Returns null for every query.
        return null;
    }
    
    private List<String> loadServerAndStoreAddress(
            PayDataSource ds, PayClient client, String path) throws JSONException {
        // Stays null when the client returns null; in that case nothing is cached and the caller
        // receives null.
        List<String> children = null;

        JsonSource json = AccountClient.getListShippingAddress(client);
        if (json != null) {
            children = new ArrayList<String>();
            for (int i = 0; i < json.size(); i++){
                // Entries without an "address" object return null and are left out of the
                // children.
                String address = storeShippingAddressIntoCache(
                        ds, json.get(i), path);
                if (address != null) {
                    children.add(address);
                }
            }
            ds.getCache().setChildren(path, children);
        }
        
        return children;
    }
    
    private String storeShippingAddressIntoCache(PayDataSource ds, JsonSource json, String parentPath)
        throws JSONException {
        JsonSource address = json.get("address");
        if (address != null) {
            String uuid = json.get("uuid").getString();
            boolean active = json.get("active").getBoolean();

            // The address node sits under the list path, so its last segment is the uuid that is
            // returned as a child name.
            String path = parentPath + "/" + uuid;
            ExternalDataProperties externalData = createExternalData(ds, "pay:shippingAddress",
                    path);
            externalData.setProperty("uuid", uuid);
            externalData.setProperty("active", active);

            externalData.setProperty("civility", address.get("civility", "name").getString());
            externalData.setProperty("firstname", address.get("firstName").getString());
            externalData.setProperty("lastname", address.get("lastName").getString());
            externalData.setProperty("phone", address.get("telephone", "lphone").getString());
            externalData.setProperty("road", address.get("road").getString());
            externalData.setProperty("road2", address.get("road2").getString());
            externalData.setProperty("extra", address.get("extra").getString());
            externalData.setProperty("city", address.get("city").getString());
            // The server's "zipCode" field is stored as postalCode, and "telephone" is stored as
            // phone.
            externalData.setProperty("postalCode", address.get("zipCode").getString());

            final String countryCode = address.get("country").getString();
            final String stateCode = address.get("admin1").getString();
            final String substateCode = address.get("admin2").getString();
            // The country and state become references to nodes that the data source resolves from
            // the codes "country" and "admin1".
            externalData.addRefProperty("country",
                    ds.getCountry(countryCode));
            externalData.addRefProperty("state",
                    ds.getState(countryCode, stateCode));
            // A substate reference is added only when "admin2" is present.
            if (substateCode != null) {
                externalData.addRefProperty(
                        "substate",
                        ds.getSubState(countryCode,
                                stateCode, substateCode));
            }

            // An active address becomes the session's selection. If several are active, the last
            // one processed wins, because each put replaces the previous value.
            if (active) {
                setSelectedShippingAddress(externalData);
            }

            ds.getCache().set(externalData);
            
            return uuid;
        }
        return null;
    }

    /**
     * Returns the shipping address selected in the current external session.
     * If none is selected, the shipping address list is loaded from the
     * server, which selects the active address.
     * 
     * @param ds
     * @param client
     * @return
     * @throws JSONException
     */
    public ExternalDataProperties getSelectedShippingAddress(
            PayDataSource ds, PayClient client) throws JSONException {
        ExternalDataProperties externalData = getSelectedShippingAddress();
        if (externalData == null && CFRequestContext.getConnectedUserInfos() != null) {
            // This path has the same form that SHIPPING_ADDRESS_LIST_PATTERN matches, so the
            // addresses are cached where JCR reads look for them.
            String path = "/users/"
                    + CFRequestContext.getConnectedUserInfos().getUuid()
                    + "/shippingAddress";

            loadServerAndStoreAddress(ds, client, path);
        }
        // This can still be null: when no address is active, no user is connected or there is no
        // current session.
        return getSelectedShippingAddress();
    }

    private static String getNodePath(JCRNodeWrapper node, String property)
            throws RepositoryException {
        // Returns the path of the node the property references. It returns null when the node is
        // null, the property is absent or the reference resolves to no node.
        if (node != null && node.hasProperty(property)) {
            JCRPropertyWrapper propertyWrapper = node.getProperty(property);
            if (propertyWrapper != null && propertyWrapper.getNode() != null) {
                return propertyWrapper.getNode().getPath();
            }
        }

        return null;
    }

    public void flushShippingAddressList(PayDataSource ds) {
        // Does nothing when no user is connected; otherwise it targets the user's list path.
        UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
        if (userInfos != null) {
            flushOutputCache(
                    ds,
                    "/users/" + userInfos.getUuid() + "/shippingAddress", true);
        }
    }

    public ExternalDataProperties getSelectedShippingAddress() {
        // The selection lives in the external session's variables under
        // "__cf_selectedShippingAddress". Without a current session the result is null.
        ExternalSessionImpl currentSession = ExternalContentStoreProvider
                .getCurrentSession();
        return currentSession != null ? (ExternalDataProperties) currentSession
                .getSessionVariables().get("__cf_selectedShippingAddress")
                : null;
    }

    public void setSelectedShippingAddress(ExternalDataProperties selectedShippingAddress) {
        ExternalSessionImpl currentSession = ExternalContentStoreProvider
                .getCurrentSession();
        // With no current session the selection is silently not stored.
        if (currentSession != null) {
            currentSession.getSessionVariables().put(
                    "__cf_selectedShippingAddress", selectedShippingAddress);
        }
    }
}
