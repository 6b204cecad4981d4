package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.store.BrandClient;
import com.jalsarex.jahia.datasource.I18n;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.query.BrandQueryParser;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class BrandExternalSubDataSource extends AbstractStoreSubDataSource {

    private static final Pattern BRANDS_PATTERN = Pattern.compile("^/brands$");
    /**
     * Matches exactly one segment under /brands. The segment may not contain slash, dot, question
     * mark, hash or colon, so deeper paths do not match.
     */
    private static final Pattern BRAND_PATTERN = Pattern.compile("^/brands/([^/\\.?#:]+)$");

    private CustomTypeMatcher customTypeMatcher;

    public void setCustomTypeMatcher(CustomTypeMatcher customTypeMatcher) {
        this.customTypeMatcher = customTypeMatcher;
    }

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[]{"store:brands", "store:brand"};
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(BRANDS_PATTERN) || path.isMatches(BRAND_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        // The cache is read only when useCache is set. A miss or a bypass goes to the client and
        // then rewrites the cache entry.
        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;
        if (externalData == null) {
            if (path.isMatches(BRANDS_PATTERN)) {
                externalData = this.createExternalData(ds, "store:brands", path);
            } else if (path.isMatches(BRAND_PATTERN)) {
                // The last segment is the brand name, the same name storeBrandIntoCache uses to
                // build /brands/<name>.
                JsonSource json = BrandClient.getBrandByName(client, path.last());
                if (json != null) {
                    externalData = this.storeBrandIntoCache(ds, json).getData();
                }
            }
            ds.getCache().set(externalData);
        }
        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        // Only the /brands root is listed from the client. For a single brand the result is
        // whatever the cache holds, or null.
        if (children == null && path.isMatches(BRANDS_PATTERN)) {
            children = new ArrayList<>();
            JsonSource json = BrandClient.getBrands(client, new BrandQueryParser(true));
            if (json != null) {
                for (int i = 0; i < json.size(); i++) {
                    children.add(this.storeBrandIntoCache(ds, json.get(i)).getName());
                }
            }
            ds.getCache().setChildren(path, children);
        }
        return children;
    }

    @Override
    public List<String> executeQuery(StoreDataSource ds, StoreClient client, String nodeType, ExternalQuery query) throws RepositoryException, JSONException {
        if ("store:brand".equals(nodeType)) {
            List<String> result = null;
            BrandQueryParser search = new BrandQueryParser();
            search.parse(query);
            JsonSource json = BrandClient.getBrands(client, search);
            if (json != null) {
                result = new ArrayList<>();
                for (int i = 0; i < json.size(); i++) {
                    SystemNameAndData brand = this.storeBrandIntoCache(ds, json.get(i));
                    // Brands outside the query's path scope under the mount point are still
                    // cached, but they are not returned.
                    if (search.isMatchPath(ds.getMountPoint(), brand.getData().getPath()))
                    {
                        result.add(brand.getPath());
                    }
                }
            }
            // Null when the client returned nothing, and an empty list when no brand matched.
            return result;
        }
        else {
            // This sub-source answers queries only for store:brand.
            return null;
        }
    }

    public ExternalDataProperties getBrandById(StoreDataSource ds, StoreClient client, String brandId) throws JSONException {
        JsonSource json = BrandClient.getBrandById(client, brandId);
        if (json != null) {
            return this.storeBrandIntoCache(ds, json).getData();
        } else {
            return null;
        }
    }

    /**
     * Builds and caches the node for one brand object and returns its name, node and children. For
     * example, name "acme" gives the path /brands/acme.
     */
    private SystemNameAndData storeBrandIntoCache(StoreDataSource ds, JsonSource json) throws JSONException {
        String name = json.get("name").getString();
        String path = "/brands/" + name;

        // setCustomTypeMatcher must have been called first, because the matcher is used here
        // without a null check. The node type may be a subtype of store:brand.
        ExternalDataProperties externalData = this.createExternalData(ds, customTypeMatcher.findType("store:brand", json), path);
        externalData.setProperty("id", json.get("id").getString());
        externalData.setProperty("hide", json.get("hide").getBoolean());
        externalData.setProperty("picture", json.get("picture").getString());
        externalData.setProperty("smallPicture", json.get("smallPicture").getString());

        I18n[] i18nProperties = {
            new I18n("name"),
            new I18n("jcr:title", "name"),
            new I18n("description"),
            new I18n("website")
        };
        this.setI18nProperties(ds, externalData, json, i18nProperties);

        // A brand is a leaf. Caching an empty child list lets later cached child lookups on the
        // brand return empty instead of null.
        List<String> children = new ArrayList<>();
        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, children);
        return new SystemNameAndData(name, externalData, children);
    }
}
