/*
 * Serves the country hierarchy under /countries (countries root, country, state and substate) as
 * external nodes. The path is matched against four patterns. Country, state and substate data are
 * fetched through CountryClient, turned into ExternalDataProperties with code and name, and
 * written to the data source's cache. Child lists come from the same client: a country's children
 * are its state codes and a state's children are its substate codes. The countries root and
 * substates get empty child lists.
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

public class CountriesSubDataSource extends AbstractPaySubDataSource {

    private static Pattern COUNTRIES_PATTERN = Pattern
            .compile("^/countries$");
    /**
     * Matches one country such as /countries/FR; the code must be at least two letters or digits.
     */
    private static Pattern COUNTRY_PATTERN = Pattern
            .compile("/countries/([a-zA-Z0-9]{2,})$");
    /**
     * Matches a state such as /countries/FR/FR.A1: a two-letter country code, then a state code
     * made of two letters, a dot and two or three uppercase letters or digits.
     */
    private static Pattern STATE_PATTERN = Pattern
            .compile("^/countries/([a-zA-Z]{2})/([a-zA-Z]{2}\\.[A-Z0-9]{2,3})$");
    /**
     * Matches a substate one level deeper, such as /countries/FR/FR.A1/FR.A1.75, whose code
     * extends the state code with a dot and one or more uppercase letters or digits.
     */
    private static Pattern SUBSTATE_PATTERN = Pattern
            .compile("^/countries/([a-zA-Z]{2})/([a-zA-Z]{2}\\.[A-Z0-9]{2,3})/([a-zA-Z]{2}\\.[A-Z0-9]{2,3}\\.[A-Z0-9]+)$");

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[] { "pay:countries", "pay:country", "pay:state",
                "pay:subState" };
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(COUNTRIES_PATTERN)
                || path.isMatches(COUNTRY_PATTERN)
                || path.isMatches(STATE_PATTERN)
                || path.isMatches(SUBSTATE_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(
            PayDataSource ds, PayClient client, PathMatcher path, boolean useCache) throws JSONException {
        // With useCache false the cache is not read, but every branch below still writes its
        // result into the cache.
        ExternalDataProperties externalData = useCache ? ds.getCache()
                .getByPath(path) : null;
        if (externalData == null) {
            if (path.isMatches(COUNTRIES_PATTERN)) {
                // The countries root has no remote data, so it is built from the path alone.
                externalData = createExternalData(ds, "pay:countries",
                        path);
                ds.getCache().set(externalData);
            } else if (path.isMatches(COUNTRY_PATTERN)) {
                // getCountry both fetches and caches the country; a null from the client, or a
                // path that matches no pattern, makes this method return null.
                final SystemNameAndData country = getCountry(ds, client, path.first());
                externalData = country != null ? country.getData() : null;
            } else if (path.isMatches(STATE_PATTERN)) {
                final SystemNameAndData state = getState(ds, client,
                        path.first(), path.second());
                externalData = state != null ? state.getData() : null;
            } else if (path.isMatches(SUBSTATE_PATTERN)) {
                final SystemNameAndData substate = getSubState(ds, client,
                        path.first(), path.second(), path.last());
                externalData = substate != null ? substate.getData() : null;
            }
        }
        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(PayDataSource ds,
            PayClient client, PathMatcher path, boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache()
                .getChildrenByPath(path) : null;
        if (children == null) {
            // The countries root gets an empty list, so no country is listed as a child of
            // /countries. Substates get one too, which makes them leaves.
            if (path.isMatches(COUNTRIES_PATTERN)
                        || path.isMatches(SUBSTATE_PATTERN)) {
                children = new ArrayList<String>();
                ds.getCache().setChildren(path, children);
            } else if (path.isMatches(COUNTRY_PATTERN)) {
                final String countryCode = path.first();

                // If the client returns null, children stays null and nothing is cached, so the
                // next call asks the client again.
                JsonSource states = CountryClient.getStatesByCountryCode(client, countryCode);
                if (states != null) {
                    children = new ArrayList<String>();
                    for (int i = 0; i < states.size(); i++){
                        // Each listed state is also cached as its own node, so a later lookup of a
                        // path like /countries/FR/FR.A1 can be answered from the cache without
                        // another client call.
                        SystemNameAndData state = storeStateIntoCache(ds, states.get(i), countryCode);
                        children.add(state.getName());
                    }
                    ds.getCache().setChildren(path, children);
                }
            } else if (path.isMatches(STATE_PATTERN)) {
                final String countryCode = path.first();
                final String stateCode = path.second();

                // Substates are fetched by state code alone; the country code only serves to build
                // the cached paths.
                JsonSource substates = CountryClient.getSubStatesByStateCode(client, stateCode);
                if (substates != null) {
                    children = new ArrayList<String>();
                    for (int i = 0; i < substates.size(); i++){
                        SystemNameAndData substate = storeSubStateIntoCache(
                            ds, substates.get(i), countryCode, stateCode);
                        children.add(substate.getName());
                    }
                    ds.getCache().setChildren(path, children);
                }
            }
        }
        return children;
    }

    @Override
    public List<String> executeQuery(PayDataSource ds, PayClient client, String nodeType,
            ExternalQuery query) throws RepositoryException, JSONException {
        // Every query gets null from this source.
        return null;
    }

    public SystemNameAndData getCountry(PayDataSource ds, PayClient client,
            String countryCode) throws JSONException {
        // Returns null when the client has no data for the code; otherwise the country is cached
        // under /countries/<code>.
        JsonSource json = CountryClient.getCountry(client, countryCode);
        if (json != null) {
            return storeCountryIntoCache(ds, json);
        }
        return null;
    }

    public SystemNameAndData getState(PayDataSource ds, PayClient client,
            String countryCode, String stateCode) throws JSONException {
        JsonSource json = CountryClient.getState(client, countryCode, stateCode);
        if (json != null) {
            return storeStateIntoCache(ds, json, countryCode);
        }
        return null;
    }

    public SystemNameAndData getSubState(PayDataSource ds, PayClient client,
            String countryCode, String stateCode, String substateCode) throws JSONException {
        // The client is given the country and substate codes; stateCode is used only to build the
        // cache path /countries/<country>/<state>/<substate>.
        JsonSource json = CountryClient.getSubState(client, countryCode, substateCode);
        if (json != null) {
            return storeSubStateIntoCache(ds, json, countryCode, stateCode);
        }
        return null;
    }

    public SystemNameAndData storeCountryIntoCache(PayDataSource ds, JsonSource json)
        throws JSONException {
        // The JSON "code" value names the node: it becomes the last path segment and the name in
        // the returned SystemNameAndData.
        String code = json.get("code").getString();

        ExternalDataProperties externalData = createExternalData(ds, "pay:country",
                "/countries/" + code);
        externalData.setProperty("code", code);
        externalData.setProperty("name", json.get("name").getString());

        ds.getCache().set(externalData);

        return new SystemNameAndData(code, externalData, null);
    }

    private SystemNameAndData storeStateIntoCache(PayDataSource ds, JsonSource json, String countryCode)
        throws JSONException {
        String code = json.get("code").getString();

        ExternalDataProperties externalData = createExternalData(ds, "pay:state",
                "/countries/" + countryCode + "/" + code);
        externalData.setProperty("code", code);
        externalData.setProperty("name", json.get("name").getString());

        ds.getCache().set(externalData);

        return new SystemNameAndData(code, externalData, null);
    }

    private SystemNameAndData storeSubStateIntoCache(PayDataSource ds,
            JsonSource json, String countryCode, String stateCode)
        throws JSONException {
        String code = json.get("code").getString();

        ExternalDataProperties externalData = createExternalData(ds, "pay:subState", "/countries/"
                + countryCode + "/" + stateCode + "/" + code);
        externalData.setProperty("code", code);
        externalData.setProperty("name", json.get("name").getString());

        ds.getCache().set(externalData);

        // Unlike the country and state variants, which pass null, the substate is returned with an
        // empty list as its third argument.
        return new SystemNameAndData(code, externalData, new ArrayList<String>());
    }
}
