package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.store.CurrencyClient;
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

public class CurrenciesExternalSubDataSource extends AbstractStoreSubDataSource {

    private static final Pattern CURRENCIES_PATTERN = Pattern.compile("^/currencies$");
    private static final Pattern CURRENCY_PATTERN = Pattern.compile("^/currencies/([a-zA-Z0-9]+)$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[]{"store:currencies", "store:currency"};
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(CURRENCIES_PATTERN) || path.isMatches(CURRENCY_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;
        if (externalData == null) {
            if (path.isMatches(CURRENCIES_PATTERN)) {
                externalData = this.createExternalData(ds, "store:currencies", path);
            } else if (path.isMatches(CURRENCY_PATTERN)) {
                JsonSource json = CurrencyClient.getCurrencyByCode(client, path.last());
                if (json != null) {
                    externalData = this.storeCurrencyIntoCache(ds, json).getData();
                }
            }
            ds.getCache().set(externalData);
        }
        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        // Only the /currencies root is listed from the client. A single currency returns the
        // cached list or null.
        if (children == null && path.isMatches(CURRENCIES_PATTERN)) {
            children = new ArrayList<>();
            JsonSource json = CurrencyClient.getCurrencies(client);
            if (json != null) {
                for (int i = 0; i < json.size(); i++) {
                    children.add(this.storeCurrencyIntoCache(ds, json.get(i)).getName());
                }
            }
            ds.getCache().setChildren(path, children);
        }
        return children;
    }

    @Override
    public List<String> executeQuery(StoreDataSource ds, StoreClient client, String nodeType, ExternalQuery query) throws RepositoryException, JSONException {
        // Currencies are not searchable, so every query yields null.
        return null;
    }

    /**
     * Builds and caches the node for one currency and returns its code as the name. For example,
     * "EUR" gives /currencies/EUR.
     */
    private SystemNameAndData storeCurrencyIntoCache(StoreDataSource ds, JsonSource json) throws JSONException {
        // The code comes from currencyCode. It has to be letters and digits only, or the built
        // path will not match CURRENCY_PATTERN when read back.
        String code = json.get("currencyCode").getString();
        String path = "/currencies/" + code;

        ExternalDataProperties externalData = this.createExternalData(ds, "store:currency", path);
        externalData.setProperty("code", code);
        // The rate is read as a double from currencyRate.
        externalData.setProperty("rate", json.get("currencyRate").getDouble());

        I18n[] i18nProperties = {
            new I18n("name", "currencyCode"),
            new I18n("jcr:title", "currencyCode")
        };
        this.setI18nProperties(ds, externalData, json, i18nProperties);

        // A currency is a leaf. The cached empty list makes later cached child lookups return
        // empty instead of null.
        List<String> children = new ArrayList<>();
        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, children);
        return new SystemNameAndData(code, externalData, children);
    }
}
