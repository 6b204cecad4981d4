package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.store.CategoryClient;
import com.jalsarex.jahia.datasource.I18n;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.query.CategoryQueryParser;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class CategoryExternalSubDataSource extends AbstractStoreSubDataSource {

    private static final Pattern CATEGORIES_PATTERN = Pattern.compile("^/categories$");
    /**
     * Group 1 takes zero or more parent segments, each ending in '/', and group 3 takes the last
     * segment. Colons and empty segments make the path unmatched.
     */
    private static final Pattern CATEGORY_PATTERN = Pattern.compile("^/categories/(([^/:]+/)*)([^/:]+)$");

    private CustomTypeMatcher customTypeMatcher;

    public void setCustomTypeMatcher(CustomTypeMatcher customTypeMatcher) {
        this.customTypeMatcher = customTypeMatcher;
    }

    @Override
    public String[] getSupportedNodeTypes() {
        return new String[]{"store:categories", "store:category"};
    }

    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(CATEGORIES_PATTERN) || path.isMatches(CATEGORY_PATTERN);
    }

    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;
        if (externalData == null) {
            if (path.isMatches(CATEGORIES_PATTERN)) {
                externalData = this.createExternalData(ds, "store:categories", path);
            } else if (path.isMatches(CATEGORY_PATTERN)) {
                // A null first part becomes empty, so a top-level category gives just its own
                // segment. Without this the string would begin with "null".
                String categoryPath = (path.first() != null ? path.first() : "") + path.last();
                JsonSource json = CategoryClient.getCategoryByPath(client, categoryPath);
                if (json != null) {
                    externalData = this.storeCategoryIntoCache(ds, json).getData();
                }
            }
            ds.getCache().set(externalData);
        }
        return externalData;
    }

    @Override
    public List<String> getChildrenByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;
        // Both the root and a single category can have children here. Any other path caches and
        // returns an empty list.
        if (children == null) {
            children = new ArrayList<>();
            if (path.isMatches(CATEGORIES_PATTERN)) {
                JsonSource json = CategoryClient.getCategories(client, new CategoryQueryParser(true, "[^/]+"));
                if (json != null) {
                    for (int i = 0; i < json.size(); i++) {
                        children.add(this.storeCategoryIntoCache(ds, json.get(i)).getName());
                    }
                }
            } else if (path.isMatches(CATEGORY_PATTERN)) {
                String categoryPath = (path.first() != null ? path.first() : "") + path.last();
                // A category's children are fetched by its own full path used as the parent path.
                JsonSource json = CategoryClient.getCategoriesByParentPath(client, categoryPath);
                if (json != null) {
                    for (int i = 0; i < json.size(); i++) {
                        children.add(this.storeCategoryIntoCache(ds, json.get(i)).getName());
                    }
                }
            }
            ds.getCache().setChildren(path, children);
        }
        return children;
    }

    @Override
    public List<String> executeQuery(StoreDataSource ds, StoreClient client, String nodeType, ExternalQuery query) throws RepositoryException, JSONException {
        if ("store:category".equals(nodeType)) {
            List<String> result = null;
            CategoryQueryParser search = new CategoryQueryParser();
            search.parse(query);
            JsonSource json = CategoryClient.getCategories(client, search);
            if (json != null) {
                result = new ArrayList<>();
                for (int i = 0; i < json.size(); i++) {
                    SystemNameAndData category = this.storeCategoryIntoCache(ds, json.get(i));
                    // Categories outside the query's path scope under the mount point are cached
                    // but not returned.
                    if (search.isMatchPath(ds.getMountPoint(), category.getData().getPath()))
                    {
                        result.add(category.getPath());
                    }
                }
            }
            // Null when the client returned nothing, and an empty list when nothing matched.
            return result;
        }
        else {
            // Queries are answered only for store:category.
            return null;
        }
    }

    public ExternalDataProperties getCategoryById(StoreDataSource ds, StoreClient client, String categoryId) throws JSONException {
        JsonSource json = CategoryClient.getCategoryById(client, categoryId);
        if (json != null) {
            return this.storeCategoryIntoCache(ds, json).getData();
        } else {
            return null;
        }
    }

    /**
     * Récupère le nom de la catégorie indiqué dans le Json ainsi que les propriétés de la catégorie et les place en cache
     */
    private SystemNameAndData storeCategoryIntoCache(StoreDataSource ds, JsonSource json) throws JSONException {
        Long id = json.get("id").getLong();
        String parentPath = "/categories/";
        String jsonPath = json.get("path").getString();
        String childPath = jsonPath;
        // Splits the JSON path at its last slash. For example, "food/fruit/apple" gives parent
        // "/categories/food/fruit/" and child "apple", so the path is
        // /categories/food/fruit/apple. A path without a slash, such as "food", gives
        // /categories/food.
        int lastIndex = childPath.lastIndexOf("/");
        if (lastIndex > -1) {
            parentPath = parentPath + childPath.substring(0, lastIndex) + "/";
            childPath = childPath.substring(lastIndex + 1);
        }
        String path = parentPath + childPath;

        // setCustomTypeMatcher must have been called first, because the matcher is used without a
        // null check.
        ExternalDataProperties externalData = this.createExternalData(ds, customTypeMatcher.findType("store:category", json), path);
        externalData.setProperty("id", id.longValue());
        // The full JSON path is stored unchanged, while the name returned below is only its last
        // segment.
        externalData.setProperty("path", jsonPath);
        externalData.setProperty("hide", json.get("hide").getBoolean());

        I18n[] i18nProperties = {
            new I18n("name"),
            new I18n("jcr:title", "name"),
            new I18n("jcr:description", "description"),
            new I18n("j:keywords", "keywords")
        };
        this.setI18nProperties(ds, externalData, json, i18nProperties);

        ds.getCache().set(externalData);
        // The name is the last segment, which is what child listings hold. No child list is cached
        // for a category, so its children are fetched when first asked for.
        return new SystemNameAndData(childPath, externalData, null);
    }
}
