/*
 * Exposes a single pay:billingCountries node at exactly /billingCountries, whose "countries"
 * property references each billing country returned by CountryClient.getBillingCountries. Each
 * country entry is handed to the data source's storeCountryIntoCache, and the returned value is
 * added as one reference. The node has no children; both the node and its empty child list are
 * cached, and useCache set to false bypasses the cached copies.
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

/**
 * This class is a sub DataSource to manage the nodes <code>pay:billingCountries</code> exposed by
 * the <code>PayDataSource</code> under the path <code>/billingCountries</code>.
 */
public class BillingCountriesSubDataSource extends AbstractPaySubDataSource {

    /**
     * Matches only the exact path "/billingCountries", with nothing before or after it.
     */
    private static Pattern BILLING_COUNTRIES_PATTERN = Pattern.compile("^/billingCountries$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[] {"pay:billingCountries"};
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(BILLING_COUNTRIES_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(PayDataSource ds, PayClient client, PathMatcher path, boolean useCache) throws JSONException {
        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;
        if (externalData == null) {
            if (path.isMatches(BILLING_COUNTRIES_PATTERN)) {
                // The node is created before the client call, so a null response still yields a
                // cached node with no countries.
                externalData = createExternalData(ds, "pay:billingCountries", path);

                JsonSource json = CountryClient.getBillingCountries(client);
                if (json != null) {
                    // One reference is added per JSON entry, walking indexes 0 to size - 1 in the
                    // order returned.
                    for (int i = 0 ; i < json.size() ; i++) {
                        externalData.addRefProperty("countries", ds.storeCountryIntoCache(json.get(i)));
                    }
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
            if (path.isMatches(BILLING_COUNTRIES_PATTERN)) {
                // The node has no children; the empty list is cached so later lookups with
                // useCache return it directly.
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
}
