package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.store.CountryClient;
import com.jalsarex.jahia.datasource.I18n;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class CountriesExternalSubDataSource extends AbstractStoreSubDataSource {

    private static final Pattern COUNTRIES_PATTERN = Pattern.compile("^/countries$");
    /**
     * Country codes must be letters and digits only. Any other character leaves the path
     * unmatched.
     */
    private static final Pattern COUNTRY_PATTERN = Pattern.compile("^/countries/([a-zA-Z0-9]+)$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[]{"store:countries", "store:country"};
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(COUNTRIES_PATTERN) || path.isMatches(COUNTRY_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;
        if (externalData == null) {
            if (path.isMatches(COUNTRIES_PATTERN)) {
                externalData = this.createExternalData(ds, "store:countries", path);
            } else if (path.isMatches(COUNTRY_PATTERN)) {
                // The last segment is the code that storeCountryIntoCache uses to form
                // /countries/<code>.
                JsonSource json = CountryClient.getCountryByCode(client, path.last());
                if (json != null) {
                    externalData = this.storeCountryIntoCache(ds, json).getData();
                }
            }
            ds.getCache().set(externalData);
        }
        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        // Only the /countries root is listed from the client. A single country returns the cached
        // list or null.
        if (children == null && path.isMatches(COUNTRIES_PATTERN)) {
            children = new ArrayList<>();
            JsonSource json = CountryClient.getCountries(client);
            if (json != null) {
                for (int i = 0; i < json.size(); i++) {
                    children.add(this.storeCountryIntoCache(ds, json.get(i)).getName());
                }
            }
            ds.getCache().setChildren(path, children);
        }
        return children;
    }

    @Override
    public List<String> executeQuery(StoreDataSource ds, StoreClient client, String nodeType, ExternalQuery query) throws RepositoryException, JSONException {
        // Countries are not searchable, so every query yields null.
        return null;
    }

    /**
     * Builds and caches the node for one country and returns its code as the name. For example,
     * code "FR" gives /countries/FR.
     */
    private SystemNameAndData storeCountryIntoCache(StoreDataSource ds, JsonSource json) throws JSONException {
        String code = json.get("code").getString();
        String path = "/countries/" + code;

        // The type is always store:country, so no custom type matcher is involved.
        ExternalDataProperties externalData = this.createExternalData(ds, "store:country", path);
        externalData.setProperty("code", code);

        I18n[] i18nProperties = {
            new I18n("name"),
            new I18n("jcr:title", "name")
        };
        this.setI18nProperties(ds, externalData, json, i18nProperties);

        // A country is a leaf. The cached empty list makes later cached child lookups return empty
        // instead of null.
        List<String> children = new ArrayList<>();
        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, children);
        return new SystemNameAndData(code, externalData, children);
    }
}
