/*
 * Serves /shippingCountries as one pay:shippingCountries node. Its multi-valued "countries"
 * property references every country returned by CountryClient.getShippingCountries. Each of those
 * countries is also stored in the cache as a country node through the data source. The node itself
 * has no children.
 */
package com.jalsarex.jahia.datasource.pay;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.country.CountryClient;
import com.jalsarex.jahia.datasource.PayDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class ShippingCountriesSubDataSource extends AbstractPaySubDataSource {

    /**
     * Matches only the exact path /shippingCountries.
     */
    private static Pattern SHIPPING_COUNTRIES_PATTERN = Pattern.compile("^/shippingCountries$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[] { "pay:shippingCountries" };
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(SHIPPING_COUNTRIES_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(PayDataSource ds,
            PayClient client, PathMatcher path, boolean useCache) throws JSONException {
        ExternalDataProperties externalData = useCache ? ds.getCache()
                .getByPath(path) : null;
        // With useCache false the cache is not read, but the rebuilt node is still written back.
        if (externalData == null && path.isMatches(SHIPPING_COUNTRIES_PATTERN)) {
            externalData = createExternalData(
                    ds,
                    "pay:shippingCountries", path);

            // When the client returns null, the node is still created and cached, with no country
            // references.
            JsonSource json = CountryClient.getShippingCountries(client);
            if (json != null) {
                for (int i = 0; i < json.size(); i++) {
                    // Each country is cached through the data source, and the value returned by
                    // that call is appended as one more reference in the list.
                    externalData.addRefProperty(
                            "countries", ds.storeCountryIntoCache(json.get(i)));
                }
            }

            ds.getCache().set(externalData);
        }
        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(PayDataSource ds, PayClient client, PathMatcher path,
            boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        if (children == null && path.isMatches(SHIPPING_COUNTRIES_PATTERN)) {
            // Countries appear only as references, never as child nodes, so the child list is
            // empty.
            children = new ArrayList<String>();
            ds.getCache().setChildren(path, children);
        }
        return children;
    }

    @Override
    public List<String> executeQuery(PayDataSource ds, PayClient client, String nodeType,
            ExternalQuery query) throws RepositoryException, JSONException {
        // Returns null for every query.
        return null;
    }
}
