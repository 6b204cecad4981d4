/*
 * Maps the remote store's product catalogue onto a tree of paths under /products and answers node,
 * child-list and query lookups for that tree. Each request path is tested against anchored regular
 * expressions. Container paths get a bare entry, while leaf paths are resolved by fetching the
 * product or SKU through ProductClient and flattening its JSON into ExternalDataProperties
 * entries, each with its own list of child names, in the cache held by the StoreDataSource. Most
 * leaf lookups load the whole product first and then read the wanted entry back from that cache,
 * so the store methods must write every sub-path the patterns accept. Comment changes call the
 * remote API first and then flush the affected output caches.
 */
package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.product.ProductClient;
import com.jalsarex.jahia.client.product.exception.CreateCommentException;
import com.jalsarex.jahia.client.product.exception.DeleteCommentException;
import com.jalsarex.jahia.client.product.exception.NoteCommentException;
import com.jalsarex.jahia.client.product.exception.UpdateCommentException;
import com.jalsarex.jahia.client.product.model.CreateCommentModel;
import com.jalsarex.jahia.client.product.model.NoteCommentModel;
import com.jalsarex.jahia.client.product.model.UpdateCommentModel;
import com.jalsarex.jahia.datasource.AbstractExternalSubDataSource;
import com.jalsarex.jahia.datasource.I18n;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.query.CommentQueryParser;
import com.jalsarex.jahia.query.ProductQueryParser;
import com.jalsarex.jahia.query.SkuQueryParser;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.jahia.services.cache.CacheHelper;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data source and the client arrive as arguments on every call instead of being held, so the
 * only state here is the two configured fields below.
 */
public class ProductExternalSubDataSource extends AbstractStoreSubDataSource {

    private static final Logger logger = LoggerFactory.getLogger(ProductExternalSubDataSource.class);

    /**
     * Every pattern is anchored with ^ and $, so a trailing slash or any extra segment fails to
     * match; for example "/products/42/" matches neither PRODUCTS_PATTERN nor PRODUCT_PATTERN.
     */
    private static final Pattern PRODUCTS_PATTERN = Pattern.compile("^/products$");

    /**
     * Product ids must be all digits. Nested patterns reuse the same first group, so the product
     * id is always the first variable segment of the path.
     */
    private static final Pattern PRODUCT_PATTERN = Pattern.compile("^/products/([0-9]+)$");
    private static final Pattern PRODUCT_RESOURCES_PATTERN = Pattern.compile("^/products/([0-9]+)/resources$");
    private static final Pattern PRODUCT_RESOURCE_PATTERN = Pattern.compile("^/products/([0-9]+)/resources/([^:/]+)$");

    private static final Pattern COMMENTS_PATTERN = Pattern.compile("^/products/([0-9]+)/comments$");
    /**
     * Comment codes may contain letters, digits, spaces and hyphens. They are the externalCode
     * values that storeCommentIntoCache uses as path names.
     */
    private static final Pattern COMMENT_PATTERN = Pattern.compile("^/products/([0-9]+)/comments/([a-zA-Z0-9 -]+)$");

    private static final Pattern SUGGESTIONS_PATTERN = Pattern.compile("^/products/([0-9]+)/suggestions$");
    private static final Pattern SUGGESTION_PATTERN = Pattern.compile("^/products/([0-9]+)/suggestions/([a-zA-Z0-9]+)$");

    private static final Pattern SKUS_PATTERN = Pattern.compile("^/products/([0-9]+)/skus$");
    private static final Pattern SKU_PATTERN = Pattern.compile("^/products/([0-9]+)/skus/([0-9]+)$");
    /**
     * Only variation1 to variation3 are accepted, which matches the three variation slots that
     * storeSkuIntoCache loops over.
     */
    private static final Pattern SKU_VARIATION_PATTERN = Pattern.compile("^/products/([0-9]+)/skus/([0-9]+)/variation[1-3]$");
    private static final Pattern SKU_RESOURCES_PATTERN = Pattern.compile("^/products/([0-9]+)/skus/([0-9]+)/resources$");
    private static final Pattern SKU_RESOURCE_PATTERN = Pattern.compile("^/products/([0-9]+)/skus/([0-9]+)/resources/([^:/]+)$");

    private static final Pattern STOCKS_PATTERN = Pattern.compile("^/products/([0-9]+)/stocks$");
    private static final Pattern STOCK_PATTERN = Pattern.compile("^/products/([0-9]+)/stocks/([0-9]+)$");
    /**
     * The third segment is the id of one stock-by-date entry nested under the stock, as written by
     * storeStockByDateIntoCache.
     */
    private static final Pattern STOCK_BY_DATE_PATTERN = Pattern.compile("^/products/([0-9]+)/stocks/([0-9]+)/([0-9]+)$");

    private static final Pattern FEATURES_PATTERN = Pattern.compile("^/products/([0-9]+)/features$");
    private static final Pattern FEATURE_PATTERN = Pattern.compile("^/products/([0-9]+)/features/([a-zA-Z0-9-]+)$");

    private static final Pattern PROPERTIES_PATTERN = Pattern.compile("^/products/([0-9]+)/properties$");
    /**
     * Property names are reduced to this character set by PROPERTY_REPLACE_PATTERN before they are
     * used as path names, so every cached property path matches here.
     */
    private static final Pattern PROPERTY_PATTERN = Pattern.compile("^/products/([0-9]+)/properties/([a-zA-Z0-9-_]+)$");

    private static final Pattern INTRA_DAY_PERIODS_PATTERN = Pattern.compile("^/products/([0-9]+)/intraDayPeriods$");
    private static final Pattern INTRA_DAY_PERIOD_PATTERN = Pattern.compile("^/products/([0-9]+)/intraDayPeriods/([0-9]+)$");

    private static final Pattern DATE_PERIODS_PATTERN = Pattern.compile("^/products/([0-9]+)/datePeriods$");
    private static final Pattern DATE_PERIOD_PATTERN = Pattern.compile("^/products/([0-9]+)/datePeriods/([0-9]+)$");

    /**
     * Matches each character that is not allowed in a property path segment;
     * storePropertyIntoCache replaces each match with an underscore.
     */
    private static Pattern PROPERTY_REPLACE_PATTERN = Pattern.compile("[^a-zA-Z0-9-_]");

    /**
     * Caps caching of query results by position in the remote result array. With the default of
     * 500, entries at index 0 to 499 may be cached and later ones are only returned as paths.
     */
    private int maxNumberOfSearchResultsToCache = 500;

    /**
     * Chooses the concrete node type for a product from its JSON. The field starts null and
     * storeProductIntoCache dereferences it, so it must be injected before any product is stored.
     */
    private CustomTypeMatcher customTypeMatcher;

    public void setCustomTypeMatcher(CustomTypeMatcher customTypeMatcher) {
        this.customTypeMatcher = customTypeMatcher;
    }

    /**
     * These are the node types this sub-source declares it serves, covering both container and
     * item types of the product tree.
     */
    @Override
    public String[] getSupportedNodeTypes() {
        return new String[] {
            "jmix:searchable", "jmix:editorialContent",
            "store:products", "store:product",
            "store:featureList", "store:feature",
            "store:propertyList", "store:property",
            "store:intraDayPeriods", "store:intraDayPeriod",
            "store:resources", "store:resource",
            "store:skus", "store:sku", "store:skuResources", "store:skuResource",
            "store:stocks", "store:stock",
            "jnt:topic", "jnt:post", "store:post",
            "store:suggestions", "store:suggestion"
        };
    }

    /**
     * A path belongs to this sub-source when it matches any of the path patterns declared above.
     * PROPERTY_REPLACE_PATTERN is not tested because it is a character filter, not a path pattern.
     */
    @Override
    public boolean isMatches(PathMatcher path) {
        return path.isMatches(PRODUCTS_PATTERN)
                || path.isMatches(PRODUCT_PATTERN)
                || path.isMatches(PRODUCT_RESOURCES_PATTERN)
                || path.isMatches(PRODUCT_RESOURCE_PATTERN)
                || path.isMatches(COMMENTS_PATTERN)
                || path.isMatches(COMMENT_PATTERN)
                || path.isMatches(SUGGESTIONS_PATTERN)
                || path.isMatches(SUGGESTION_PATTERN)
                || path.isMatches(SKUS_PATTERN)
                || path.isMatches(SKU_PATTERN)
                || path.isMatches(SKU_VARIATION_PATTERN)
                || path.isMatches(SKU_RESOURCES_PATTERN)
                || path.isMatches(SKU_RESOURCE_PATTERN)
                || path.isMatches(STOCKS_PATTERN)
                || path.isMatches(STOCK_PATTERN)
                || path.isMatches(STOCK_BY_DATE_PATTERN)
                || path.isMatches(FEATURES_PATTERN)
                || path.isMatches(FEATURE_PATTERN)
                || path.isMatches(PROPERTIES_PATTERN)
                || path.isMatches(PROPERTY_PATTERN)
                || path.isMatches(INTRA_DAY_PERIODS_PATTERN)
                || path.isMatches(INTRA_DAY_PERIOD_PATTERN)
                || path.isMatches(DATE_PERIODS_PATTERN)
                || path.isMatches(DATE_PERIOD_PATTERN);
    }

    /**
     * Returns the entry for one path. It reads the cache first when useCache is set, otherwise it
     * builds the entry: container paths get a bare typed entry that is cached, and item paths are
     * filled by loading their owning product or SKU. A return of null means the remote lookup
     * found nothing or no branch matched.
     */
    @Override
    public ExternalDataProperties getExternalDataPropertiesByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        // With useCache false this starts as null, so every branch below recomputes the entry and
        // overwrites the cached one.
        ExternalDataProperties externalData = useCache ? ds.getCache().getByPath(path) : null;

        // For a product path this runs whether or not useCache is set. The stocks container entry
        // is only written by storeStocksIntoCache during a detailed product load, so its absence
        // shows the product's sub-tree has not been loaded yet.
        if(path.isMatches(PRODUCT_PATTERN)) {
            String pathStock = path + "/stocks";
            // The stocks path is built from the product path by appending "/stocks", for example
            // "/products/42" gives "/products/42/stocks".
            ExternalDataProperties externalDataStock = ds.getCache().getByPath(pathStock);

            if(externalDataStock == null) {
                JsonSource jsonProduct = ProductClient.getProductById(client, path.last(), false);

                // Stored with detail true, which also writes the SKU, stock, period, feature,
                // property and resource sub-entries and their child lists.
                storeProductIntoCache(ds, jsonProduct, "id", true);
            }
        }

        if(externalData == null) {
            if(path.isMatches(PRODUCTS_PATTERN)) {
                externalData = createExternalData(ds, "store:products", path);
                ds.getCache().set(externalData);
            } else if(path.isMatches(PRODUCT_PATTERN)) {
                // This reaches the remote API again even if the block above just loaded the same
                // product, because externalData is still null at this point when the cache missed
                // or useCache was false.
                externalData = getProductById(ds, client, path.last());
            } else if(path.isMatches(COMMENTS_PATTERN)) {
                externalData = createExternalData(ds, "jnt:topic", path);
                ds.getCache().set(externalData);
            } else if(path.isMatches(COMMENT_PATTERN)) {
                // Comment entries are keyed by externalCode, so the last path segment is passed to
                // getCommentByCode rather than used as the remote comment id.
                String productId = path.first();

                JsonSource json = ProductClient.getCommentByCode(client, productId, path.last());
                if(json != null) {
                    // Only the entry part of the stored result is returned here. The comment's
                    // empty child list is cached as a side effect.
                    externalData = storeCommentIntoCache(ds, json, productId).getData();
                }
            } else if(path.isMatches(PRODUCT_RESOURCES_PATTERN)) {
                externalData = createExternalData(ds, "store:resources", "/products/" + path.first() + "/resources");
                ds.getCache().set(externalData);
            } else if(path.isMatches(SUGGESTIONS_PATTERN)) {
                externalData = createExternalData(ds, "store:suggestions", "/products/" + path.first() + "/suggestions");
                ds.getCache().set(externalData);
            } else if(path.isMatches(SUGGESTION_PATTERN)) {
                String productId = path.first();

                // The suggestion id is the second variable segment, for example "7" in
                // "/products/42/suggestions/7".
                JsonSource json = ProductClient.getSuggestionById(client, productId, path.second());
                if(json != null) {
                    externalData = storeSuggestionIntoCache(ds, json, productId).getData();
                }
            } else if(path.isMatches(SKUS_PATTERN)) {
                externalData = createExternalData(ds, "store:skus", "/products/" + path.first() + "/skus");
                ds.getCache().set(externalData);
            } else if(path.isMatches(SKU_RESOURCES_PATTERN)) {
                externalData = createExternalData(ds, "store:skuResources", "/products/" + path.first() + "/skus/" + path.second() + "/resources");
                ds.getCache().set(externalData);
            } else if(path.isMatches(STOCKS_PATTERN)) {
                externalData = createExternalData(ds, "store:stocks", "/products/" + path.first() + "/stocks");
                ds.getCache().set(externalData);
            } else if(path.isMatches(FEATURES_PATTERN)) {
                externalData = createExternalData(ds, "store:featureList", "/products/" + path.first() + "/features");
                ds.getCache().set(externalData);
            } else if(path.isMatches(PROPERTIES_PATTERN)) {
                externalData = createExternalData(ds, "store:propertyList", "/products/" + path.first() + "/properties");
                ds.getCache().set(externalData);
            } else if(path.isMatches(INTRA_DAY_PERIODS_PATTERN)) {
                externalData = createExternalData(ds, "store:intraDayPeriods", "/products/" + path.first() + "/intraDayPeriods");
                ds.getCache().set(externalData);
            } else if(path.isMatches(DATE_PERIODS_PATTERN)) {
                externalData = createExternalData(ds, "store:datePeriods", "/products/" + path.first() + "/datePeriods");
                ds.getCache().set(externalData);
            } else if(path.isMatches(PRODUCT_RESOURCE_PATTERN) ||
                    path.isMatches(STOCK_PATTERN) || path.isMatches(STOCK_BY_DATE_PATTERN) ||
                    path.isMatches(FEATURE_PATTERN) ||
                    path.isMatches(PROPERTY_PATTERN) ||
                    path.isMatches(INTRA_DAY_PERIOD_PATTERN) ||
                    path.isMatches(DATE_PERIOD_PATTERN)) {
                // These item paths have no single remote lookup, so the whole product is reloaded
                // with detail and the entry is read back from the cache. If the product call
                // returns null, the result is whatever the cache already held for the path,
                // possibly null.
                getProductById(ds, client, path.first());
                externalData =ds.getCache().getByPath(path);
            } else if(path.isMatches(SKU_PATTERN)) {
                // For an SKU path the first segment is the product id and the last is the SKU id,
                // for example "/products/42/skus/7" gives product "42" and SKU "7".
                externalData = getSkuById(ds, client, path.first(), path.last());
            } else if(path.isMatches(SKU_VARIATION_PATTERN) || path.isMatches(SKU_RESOURCE_PATTERN)) {
                // Variation and SKU resource entries are written only by storeSkuIntoCache. For
                // "/products/42/skus/7/variation2", SKU 7 is refetched and the variation2 entry is
                // then read from the cache, which stays null if that SKU has no value in slot 2.
                getSkuById(ds, client, path.first(), path.second());
                externalData = ds.getCache().getByPath(path);
            }
        }

        return externalData;
    }

    /**
     * Returns the child names for a path, using the cache when allowed. Otherwise it builds fixed
     * lists for structural nodes, or loads the owning product or SKU so that the store methods
     * write the lists and then reads them back. A return of null means nothing could be resolved.
     */
    @Override
    public List<String> getChildrenByPath(StoreDataSource ds, StoreClient client, PathMatcher path, boolean useCache) throws JSONException {
        List<String> children = useCache ? ds.getCache().getChildrenByPath(path) : null;

        if(children == null) {
            // The product root and single suggestions get an empty child list, so products are
            // reached through queries or direct paths rather than by listing /products.
            if(path.isMatches(PRODUCTS_PATTERN) || path.isMatches(SUGGESTION_PATTERN)) {
                children = new ArrayList<String>();
                ds.getCache().setChildren(path, children);
            } else if(path.isMatches(PRODUCT_PATTERN)) {
                children = new ArrayList<String>();
                children.add("comments");
                children.add("suggestions");
                children.add("skus");
                children.add("stocks");
                children.add("intraDayPeriods");
                children.add("datePeriods");
                children.add("features");
                children.add("properties");
                children.add("resources");
                ds.getCache().setChildren(path, children);
            } else if(path.isMatches(PRODUCT_RESOURCES_PATTERN) || path.isMatches(STOCKS_PATTERN) ||
                    path.isMatches(STOCK_PATTERN) || path.isMatches(FEATURES_PATTERN) ||
                    path.isMatches(PROPERTIES_PATTERN) || path.isMatches(INTRA_DAY_PERIODS_PATTERN) ||
                    path.isMatches(DATE_PERIODS_PATTERN)) {
                // A detailed product load writes the child list for each of these paths, including
                // each stock's stock-by-date ids. A child list is only written when the matching
                // JSON array was present.
                getProductById(ds, client, path.first());
                children = ds.getCache().getChildrenByPath(path);
            } else if(path.isMatches(SKUS_PATTERN)) {
                String productId = path.first();

                // SKUs are listed through a dedicated call instead of a full product load. Each
                // element is cached through storeSkuIntoCache, and its id becomes the child name.
                JsonSource json = ProductClient.getSkus(client, productId);
                if(json != null) {
                    children = new ArrayList<String>();
                    for(int i = 0; i < json.size(); i++) {
                        children.add(storeSkuIntoCache(ds, json.get(i), productId).getName());
                    }
                }
            } else if(path.isMatches(SKU_PATTERN)) {
                // Refreshing the SKU writes its child list, which holds "resources" and each
                // variation slot that has a value.
                getSkuById(ds, client, path.first(), path.last());
                children = ds.getCache().getChildrenByPath(path);
            } else if(path.isMatches(SUGGESTIONS_PATTERN)) {
                String productId = path.first();

                // Each suggestion is cached along with the product it points to, because
                // storeSuggestionIntoCache also stores that product with detail.
                JsonSource json = ProductClient.getSuggestions(client, productId);
                if(json != null) {
                    children = new ArrayList<String>();
                    for(int i = 0; i < json.size(); i++) {
                        children.add(storeSuggestionIntoCache(ds, json.get(i), productId).getName());
                    }
                }
            }
        }

        return children;
    }

    /**
     * Runs a query for products, SKUs or comment posts. The parser turns the query into remote
     * search criteria, the remote results are turned into paths, and only paths that the parser
     * accepts under the mount point are kept. Unknown node types give null, as does a null
     * response from the remote call.
     */
    @Override
    public List<String> executeQuery(StoreDataSource ds, StoreClient client, final String nodeType, ExternalQuery query) throws RepositoryException, JSONException {
        if (isNodeType("store:product", nodeType)) {
            List<String> result = null;

            // The parser is given PRODUCT_PATTERN so that it can test candidate paths; each result
            // path below is built in that same "/products/{id}" form.
            ProductQueryParser search = new ProductQueryParser(PRODUCT_PATTERN);
            search.parse(query);

            JsonSource json = ProductClient.getProducts(client, search);
            if(json != null) {
                result = new ArrayList<String>();

                for(int i = 0; i < json.size(); i++) {
                    JsonSource jsonSource = json.get(i);
                    String id = jsonSource.get("id").getString();
                    String path = "/products/" + id;
                    if(search.isMatchPath(ds.getMountPoint(), path)) {
                        result.add(path);
                        // i is the position in the remote result array, not in the filtered result
                        // list, so results that fail the path check still use up positions.
                        // Entries already in the cache are never overwritten here.
                        if(maxNumberOfSearchResultsToCache > i && ds.getCache().getByPath(path) == null) {
                            // Search results are stored without detail, so no child lists are
                            // written for them. A later product lookup finds no stocks entry and
                            // reloads the product in full.
                            storeProductIntoCache(ds, jsonSource, false);
                        }
                    }
                }
            }

            return result;
        } else if (isNodeType("store:sku", nodeType)) {
            List<String> result = null;

            SkuQueryParser search = new SkuQueryParser(SKU_PATTERN);
            search.parse(query);

            JsonSource json = ProductClient.getSkus(client, search);
            if(json != null) {
                result = new ArrayList<String>();

                for(int i = 0; i < json.size(); i++) {
                    JsonSource jsonSource = json.get(i);
                    String id = jsonSource.get("id").getString();
                    // SKU results carry their parent product under "product", which supplies the
                    // first segment of the SKU path, for example product 42 and SKU 7 give
                    // "/products/42/skus/7".
                    String productId = jsonSource.get("product", "id").getString();
                    String path = "/products/" + productId + "/skus/" + id;
                    if(search.isMatchPath(ds.getMountPoint(), path)) {
                        result.add(path);
                        if(maxNumberOfSearchResultsToCache > i && ds.getCache().getByPath(path) == null) {
                            storeSkuIntoCache(ds, jsonSource, productId);
                        }
                    }
                }
            }

            return result;
        } else if ("jnt:post".equals(nodeType) || "store:post".equals(nodeType)) {
            List<String> result = null;

            CommentQueryParser parser = new CommentQueryParser(COMMENTS_PATTERN);
            parser.parse(query);

            // Comments can only be fetched per product, so a query from which the parser extracts
            // no product id returns null.
            if(parser.productId != null) {
                JsonSource json = ProductClient.getComments(client, parser.productId);
                if(json != null) {
                    result = new ArrayList<String>();

                    for(int i = 0; i < json.size(); i++) {
                        JsonSource jsonSource = json.get(i);
                        String externalCode = jsonSource.get("externalCode").getString();
                        String path = "/products/" +  parser.productId + "/comments/" + externalCode;
                        if(parser.isMatchPath(ds.getMountPoint(), path)) {
                            result.add(path);
                            if(maxNumberOfSearchResultsToCache > i && ds.getCache().getByPath(path) == null) {
                                storeCommentIntoCache(ds, jsonSource, parser.productId);
                            }
                        }
                    }
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Fetches one product and stores it with detail, so that its whole sub-tree and the child
     * lists are refreshed in the cache. Returns null when the remote lookup gives nothing.
     */
    public ExternalDataProperties getProductById(StoreDataSource ds, StoreClient client, String productId) throws JSONException {
        JsonSource json = ProductClient.getProductById(client, productId, false);
        if(json != null) {
            return storeProductIntoCache(ds, json, true).getData();
        }

        return null;
    }


    /**
     * The SKU is fetched by its own id alone. The productId argument is used only to build the
     * cache paths, so it must be the SKU's real parent for the entries to land under the right
     * product.
     */
    public ExternalDataProperties getSkuById(StoreDataSource ds, StoreClient client, String productId, String skuId) throws JSONException {
        JsonSource json = ProductClient.getSkuById(client, skuId);
        if(json != null) {
            return storeSkuIntoCache(ds, json, productId).getData();
        }

        return null;
    }

    /**
     * Each flush helper builds the path relative to the mount point and hands it to
     * flushOutputCache with the flag set to true. They touch no cached entries and make no remote
     * calls.
     */
    public void flushProductStock(StoreDataSource ds, String productId) {
        flushOutputCache(ds, "/products/" + productId + "/stocks", true);
    }

    public void flushProductComments(StoreDataSource ds, String productId) {
        flushOutputCache(ds, "/products/" + productId + "/comments", true);
    }

    public void flushProductComment(StoreDataSource ds, String productId, String commentId) {
        flushOutputCache(ds, "/products/" + productId + "/comments/" + commentId, true);
    }

    public void flushProductById(StoreDataSource ds, String productId) {
        flushOutputCache(ds, "/products/" + productId, true);
    }

    /**
     * Creates a comment remotely, then flushes the product's comment list and the product itself,
     * since the product carries the notation counts and the comments mixin. If the remote call
     * throws, nothing is flushed.
     */
    public void addComment(StoreDataSource ds, String productId, String commentId, int notation, String subject, String comment) throws CreateCommentException {
        CreateCommentModel model = new CreateCommentModel(commentId, notation, subject, comment);

        ProductClient.createComment(ds.getClient(), productId, model);
        flushProductComments(ds, productId);
        flushProductById(ds, productId);
    }

    /**
     * The remote delete takes the comment's uuid, while the flushed path uses commentId, its
     * external code. The single comment is flushed before the list and the product.
     */
    public void deleteComment(StoreDataSource ds, String productId, String commentId, String uuid) throws DeleteCommentException {
        ProductClient.deleteComment(ds.getClient(), productId, uuid);
        flushProductComment(ds, productId, commentId);
        flushProductComments(ds, productId);
        flushProductById(ds, productId);
    }

    /**
     * Like deleteComment, the remote update is addressed by uuid and the flushes by the external
     * code. The flushes run only after the update succeeds.
     */
    public void updateComment(StoreDataSource ds, String productId, String commentId, String uuid, int notation, String subject, String comment) throws UpdateCommentException {
        UpdateCommentModel model = new UpdateCommentModel(notation, subject, comment);

        ProductClient.updateComment(ds.getClient(), productId, uuid, model);
        flushProductComment(ds, productId, commentId);
        flushProductComments(ds, productId);
        flushProductById(ds, productId);
    }

    /**
     * Sends a vote on a comment, then patches the cached counters instead of refetching. A note of
     * 1 adds one to "useful", a note of -1 adds one to "notuseful", and any other value leaves
     * both unchanged, although the entry is still written back and the output cache is still
     * flushed.
     */
    public void noteComment(StoreDataSource ds, String productId, String commentId, String uuid, int note) throws NoteCommentException {
        NoteCommentModel model = new NoteCommentModel(note);

        ProductClient.noteComment(ds.getClient(), productId, uuid, model);

        // update useful or notuseful field of comment into cache
        String path = "/products/" + productId + "/comments/" + commentId;
        ExternalDataProperties externalData = ds.getCache().getByPath(path);
        if(externalData != null) {
            if(note == 1) {
                // For example, a cached useful count of 3 becomes 4 after a note of 1.
                externalData.setProperty("useful", externalData.getLongProperty("useful") + 1L);
            } else if(note == -1) {
                externalData.setProperty("notuseful", externalData.getLongProperty("notuseful") + 1L);
            }
            ds.getCache().set(externalData);
        }
        // Only the single comment's output cache is flushed here, with the mount point prefixed,
        // so the comment list and the product are not flushed for a vote.
        CacheHelper.flushOutputCachesForPath(ds.getMountPoint() + path, false);
    }

    /**
     * Public entry point that always reads the product id from the "id" field.
     */
    public AbstractExternalSubDataSource.SystemNameAndData storeProductIntoCache(StoreDataSource ds, JsonSource json, boolean detail) throws JSONException {
        return storeProductIntoCache(ds, json, "id", detail);
    }

    /**
     * Flattens one product's JSON into its cache entry. idProperty names the field that holds the
     * product id, which lets suggestion JSON be stored through its "productId" field. With detail,
     * each sub-collection is also stored and the product's child list is cached. Returns null only
     * for null JSON, and the returned name is the product id.
     */
    private AbstractExternalSubDataSource.SystemNameAndData storeProductIntoCache(StoreDataSource ds, JsonSource json, String idProperty, boolean detail) throws JSONException {
        if(json == null) {
            return null;
        }

        String id = json.get(idProperty).getString();
        String path = "/products/" + id;
        // The node type comes from customTypeMatcher, given the default "store:product" and the
        // product JSON, so a product can be stored under a more specific type.
        ExternalDataProperties externalData = createExternalData(ds, customTypeMatcher.findType("store:product", json), path);

        externalData.setProperty("id", id);
        externalData.setProperty("code", json.get("code").getString());
        externalData.setProperty("hide", json.get("hide").getBoolean());
        externalData.setProperty("xtype", json.get("xtype").getString());
        externalData.setProperty("calendarType", json.get("calendarType").getString());
        externalData.setProperty("price", json.get("price").getLong());
        externalData.setProperty("salePrice", json.get("salePrice").getLong());
        externalData.setProperty("minPrice", json.get("minPrice").getLong());
        externalData.setProperty("minSalePrice", json.get("minSalePrice").getLong());
        externalData.setProperty("maxPrice", json.get("maxPrice").getLong());
        externalData.setProperty("maxSalePrice", json.get("maxSalePrice").getLong());
        externalData.setProperty("nbSales", json.get("nbSales").getLong());
        externalData.setProperty("startDate", json.get("startDate").getCalendar());
        externalData.setProperty("dateCreated", json.get("dateCreated").getCalendar());
        externalData.setProperty("lastUpdated", json.get("lastUpdated").getCalendar());
        externalData.setProperty("stopDate", json.get("stopDate").getCalendar());
        externalData.setProperty("startFeatureDate", json.get("startFeatureDate").getCalendar());
        externalData.setProperty("stopFeatureDate", json.get("stopFeatureDate").getCalendar());
        externalData.setProperty("picture", json.get("picture").getString());
        externalData.setProperty("smallPicture", json.get("smallPicture").getString());
        // Tax rates are flattened into "country|state|rate" strings by transformTaxRatesList.
        externalData.setProperty("taxRatesList", transformTaxRatesList(json.get("taxRate")));
        // The remote stockAvailable flag is stored under the property name inStockOnly.
        externalData.setProperty("inStockOnly", json.get("stockAvailable").getBoolean());

        if(json.get("category").isNotNull()) {
            // Category, brand and tags are stored as references to entries resolved through the
            // data source, and each is added only when its JSON value is not null.
            externalData.addRefProperty("category", ds.getCategoryById(json.get("category", "id").getString()));
        }
        if(json.get("brand").isNotNull()) {
            externalData.addRefProperty("brand", ds.getBrandById(json.get("brand", "id").getString()));
        }

        if(json.get("tags").isNotNull()) {
            JsonSource jsonTags = json.get("tags");
            for(int i = 0; i < jsonTags.size(); i++) {
                // Each tag is added as its own reference, so the "tags" property gains one value
                // per tag, in array order.
                externalData.addRefProperty("tags", ds.getTagById(jsonTags.get(i).get("id").getString()));
            }
        }

        if(json.get("notations").isNotNull()) {
            JsonSource jsonNotations = json.get("notations");
            externalData.setProperty("average", jsonNotations.get("average").getDouble());
            externalData.setProperty("nbPosts", jsonNotations.get("nbPosts").getLong());
            // The remote keys notation_1 to notation_5 become properties notation1 to notation5.
            externalData.setProperty("notation1", jsonNotations.get("notation_1").getLong());
            externalData.setProperty("notation2", jsonNotations.get("notation_2").getLong());
            externalData.setProperty("notation3", jsonNotations.get("notation_3").getLong());
            externalData.setProperty("notation4", jsonNotations.get("notation_4").getLong());
            externalData.setProperty("notation5", jsonNotations.get("notation_5").getLong());
        }

        // An I18n with one argument uses the same name for the property and the JSON field, while
        // two arguments map a JSON field to a differently named property, such as description into
        // jcr:description. The name field is therefore stored both as name and as jcr:title.
        I18n[] i18nProperties = new I18n[] {
                new I18n<>("name"),
                new I18n<>("jcr:title", "name"),
                new I18n<>("jcr:description", "description"),
                new I18n<>("j:keywords", "keywords")
        };
        setI18nProperties(ds, externalData, json, i18nProperties);

        // Promotion labels are resolved separately for each available language, with a
        // language-specific label preferred over the shared one.
        for(String lang : ds.getAvailableLanguages()) {
            externalData.setI18nProperty(lang, "promotions", transformPromotionsList(json, lang));
            externalData.setI18nProperty(lang, "promotion", transformPromotion(json, lang));
        }

        // A product with at least one post gets the jmix:comments mixin, and with detail also a
        // "comments" child.
        boolean hasComments = json.get("notations").get("nbPosts").getInt() > 0;
        if (hasComments) {
            externalData.addMixin("jmix:comments");
        }

        List<String> children = null;
        // Without detail no child list is cached, so an earlier detailed list for this path stays
        // in the cache.
        if(detail) {
            children = new ArrayList<String>();
            // The suggestions child is listed by name only; its entries are loaded on demand by
            // getChildrenByPath. Every other store call returns its fixed container name even when
            // its JSON array is null, in which case no child list is written for that container.
            children.add("suggestions");
            children.add(storeSkusIntoCache(ds, json.get("skus"), id));
            children.add(storeStocksIntoCache(ds, json.get("stocks"), id));
            children.add(storeIntraDayPeriodsIntoCache(ds, json.get("intraDayPeriods"), id));
            children.add(storeDatePeriodsIntoCache(ds, json.get("datePeriods"), id));
            children.add(storeFeaturesIntoCache(ds, json.get("features"), id));
            children.add(storePropertiesIntoCache(ds, json.get("properties"), id));
            children.add(storeResourcesIntoCache(ds, json.get("resources"), id));
            if(hasComments) {
                children.add("comments");
            }

            // The child list is cached before the product entry itself is set.
            ds.getCache().setChildren(path, children);
        }

        ds.getCache().set(externalData);

        return new AbstractExternalSubDataSource.SystemNameAndData(id, externalData, children);
    }

    /**
     * Stores each SKU of a detailed product and caches the list of their ids under the skus path.
     * SKUs flagged xprivate are neither stored nor listed.
     */
    private String storeSkusIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        if(json != null) {
            List<String> children = new ArrayList<String>();

            for(int i = 0; i < json.size(); i++) {
                JsonSource jsonSku = json.get(i);

                if(!jsonSku.get("xprivate").getBoolean()) {
                    children.add(storeSkuIntoCache(ds, jsonSku, productId).getName());
                }
            }

            ds.getCache().setChildren("/products/" + productId + "/skus", children);
        }

        return "skus";
    }

    /**
     * Flattens one SKU into "/products/{productId}/skus/{id}" and stores its resources and
     * variations beneath it. Returns the SKU id with its entry and child list.
     */
    private AbstractExternalSubDataSource.SystemNameAndData storeSkuIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        String id = json.get("id").getString();

        String path = "/products/" + productId + "/skus/" + id;

        ExternalDataProperties externalData = createExternalData(ds, "store:sku", path);
        externalData.setProperty("id", id);
        externalData.setProperty("price", json.get("price").getLong());
        // When no sale price is given the regular price is used, for example price 1990 with a
        // null salePrice stores 1990 for both.
        if(json.get("salePrice").isNotNull()) {
            externalData.setProperty("salePrice", json.get("salePrice").getLong());
        } else {
            externalData.setProperty("salePrice", json.get("price").getLong());
        }
        externalData.setProperty("minOrder", json.get("minOrder").getLong());
        externalData.setProperty("maxOrder", json.get("maxOrder").getLong());
        externalData.setProperty("startDate", json.get("startDate").getCalendar());
        externalData.setProperty("stopDate", json.get("stopDate").getCalendar());

        I18n[] i18nProperties = new I18n[]{
                new I18n<>("name"),
                new I18n<>("jcr:description", "description")
        };
        setI18nProperties(ds, externalData, json, i18nProperties);

        for(String lang : ds.getAvailableLanguages()) {
            externalData.setI18nProperty(lang, "promotions", transformPromotionsList(json, lang));
            externalData.setI18nProperty(lang, "promotion", transformPromotion(json, lang));
        }

        List<String> children = new ArrayList<String>();
        children.add(storeSkuResourcesIntoCache(ds, json.get("resources"), productId, id));
        // Only slots whose value is not null become children. If variation1 and variation3 have
        // values, the child list is ["resources", "variation1", "variation3"].
        for(int i = 1; i <= 3; i++) {
            if(json.get("variation"+i, "value").isNotNull()) {
                children.add(storeSkuVariationIntoCache(ds, json.get("variation"+i), productId, id, "variation"+i));
            }
        }

        // The entry and its child list are cached together at the end, after all nested entries
        // have been written.
        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, children);

        return new AbstractExternalSubDataSource.SystemNameAndData(id, externalData, children);
    }

    /**
     * Writes the child list for the SKU's resources container only when the array is present, and
     * always returns the fixed name "resources".
     */
    private String storeSkuResourcesIntoCache(StoreDataSource ds, JsonSource json, String productId, String skuId) throws JSONException {
        if(json != null) {
            List<String> children = new ArrayList<String>();

            for(int i = 0; i < json.size(); i++) {
                children.add(storeSkuResourceIntoCache(ds, json.get(i), productId, skuId));
            }

            ds.getCache().setChildren("/products/" + productId + "/skus/" + skuId + "/resources", children);
        }

        return "resources";
    }

    /**
     * Each SKU resource is a leaf, cached with an empty child list. It is keyed by its id, which
     * SKU_RESOURCE_PATTERN limits to characters other than ':' and '/'.
     */
    private String storeSkuResourceIntoCache(StoreDataSource ds, JsonSource json, String productId, String skuId) throws JSONException {
        String id = json.get("id").getString();
        String path = "/products/" + productId + "/skus/" + skuId + "/resources/" + id;

        ExternalDataProperties externalData = createExternalData(ds, "store:skuResource", path);

        I18n[] i18nProperties = new I18n[] {
                new I18n<>("name")
        };
        setI18nProperties(ds, externalData, json, i18nProperties);

        if(json.get("variationValues").isNotNull()) {
            // The variation values array is stored as a list, so the property becomes
            // multi-valued.
            externalData.setProperty("variationValues", Arrays.asList(json.get("variationValues").getStringArray()));
        }
        externalData.setProperty("xtype", json.get("xtype").getString());
        externalData.setProperty("url", json.get("url").getString());
        externalData.setProperty("smallPicture", json.get("smallPicture").getString());

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, new ArrayList<String>());

        return id;
    }

    /**
     * The variation slot name, such as "variation2", is used as the path segment, and the remote
     * "value" is stored as code while the localized name and value come through I18n.
     */
    private String storeSkuVariationIntoCache(StoreDataSource ds, JsonSource json, String productId, String skuId, String variationId) throws JSONException {
        String path = "/products/" + productId + "/skus/" + skuId + "/" + variationId;

        ExternalDataProperties externalData = createExternalData(ds, "store:variation", path);

        externalData.setProperty("hide", json.get("hide").getBoolean());
        externalData.setProperty("code", json.get("value").getString());

        I18n[] i18nProperties = new I18n[] {
                new I18n<>("name"),
                new I18n<>("value")
        };
        setI18nProperties(ds, externalData, json, i18nProperties);

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, new ArrayList<String>());
        return variationId;
    }

    /**
     * This is the only collection store that also creates its container entry, and
     * getExternalDataPropertiesByPath looks for that entry to decide whether a product's detail is
     * already cached.
     */
    private String storeStocksIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        if(json != null) {
            List<String> children = new ArrayList<String>();

            for(int i = 0; i < json.size(); i++) {
                children.add(storeStockIntoCache(ds, json.get(i), productId));
            }

            ds.getCache().set(createExternalData(ds, "store:stocks", "/products/" + productId + "/stocks"));
            ds.getCache().setChildren("/products/" + productId + "/stocks", children);
        }

        return "stocks";
    }

    /**
     * Flattens one stock into "/products/{productId}/stocks/{id}". Its children are the ids of its
     * stock-by-date entries, or an empty list when stockByDateTime is null.
     */
    private String storeStockIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        String id = json.get("id").getString();
        String path = "/products/" + productId + "/stocks/" + id;

        ExternalDataProperties externalData = createExternalData(ds, "store:stock", path);
        externalData.setProperty("id", id);
        externalData.setProperty("calendarType", json.get("calendarType").getString());
        externalData.setProperty("initialStock", json.get("initialStock").getLong());
        externalData.setProperty("stock", json.get("stock").getLong());
        externalData.setProperty("startDate", json.get("startDate").getCalendar());
        externalData.setProperty("stockDisplay", json.get("stockDisplay").getBoolean());
        externalData.setProperty("stockOutSelling", json.get("stockOutSelling").getBoolean());
        externalData.setProperty("stockUnlimited", json.get("stockUnlimited").getBoolean());
        // availabilityDate is kept as a plain string, while startDate and stopDate are read as
        // calendars.
        externalData.setProperty("availabilityDate", json.get("availabilityDate").getString());
        externalData.setProperty("stopDate", json.get("stopDate").getCalendar());
        externalData.setProperty("uuid", json.get("uuid").getString());

        List<String> children = new ArrayList<String>();
        if(json.get("stockByDateTime").isNotNull()) {
            JsonSource jsonStocksByDate = json.get("stockByDateTime");
            for(int i = 0; i < jsonStocksByDate.size(); i++) {
                children.add(storeStockByDateIntoCache(ds, jsonStocksByDate.get(i), productId, id));
            }
        }

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, children);

        return id;
    }

    /**
     * Applies a stock change to the cached stock found at the stocks path keyed by skuId, for
     * example a cached stock of 10 with a variation of -3 becomes 7. Nothing happens when that
     * entry is not cached, and the entry is modified in place without calling set.
     */
    public void updateCachedProductStock(StoreDataSource ds, String productId, String skuId, long stockVariation) {
        String path = "/products/" + productId + "/stocks/" + skuId;
        ExternalDataProperties properties = ds.getCache().getByPath(path);
        if(properties != null) {
            properties.setProperty("stock", properties.getLongProperty("stock") + stockVariation);
        }
    }

    /**
     * Stock-by-date entries sit one level below their stock, as
     * "/products/{productId}/stocks/{stockId}/{id}", and carry only a stock count and a start
     * date.
     */
    private String storeStockByDateIntoCache(StoreDataSource ds, JsonSource json, String productId, String stockId) throws JSONException {
        String id = json.get("id").getString();

        String path= "/products/" + productId + "/stocks/" + stockId + "/" + id;

        ExternalDataProperties externalDataStockByDate = createExternalData(ds, "store:stockByDateTime", path);
        externalDataStockByDate.setProperty("stock", json.get("stock").getLong());
        externalDataStockByDate.setProperty("startDate", json.get("startDate").getCalendar());

        ds.getCache().set(externalDataStockByDate);
        ds.getCache().setChildren(path, new ArrayList<String>());

        return id;
    }

    /**
     * Stores each intra-day period of the product and lists their ids under the intraDayPeriods
     * path when the array is present.
     */
    private String storeIntraDayPeriodsIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        if(json != null) {
            List<String> children = new ArrayList<String>();

            for(int i = 0; i < json.size(); i++) {
                children.add(storeIntraDayPeriodIntoCache(ds, json.get(i), productId));
            }

            ds.getCache().setChildren("/products/" + productId + "/intraDayPeriods", children);
        }

        return "intraDayPeriods";
    }

    /**
     * The flags weekday1 to weekday7 are copied one by one as booleans.
     */
    private String storeIntraDayPeriodIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        String id = json.get("id").getString();
        String path = "/products/" + productId + "/intraDayPeriods/" + id;

        ExternalDataProperties externalData = createExternalData(ds, "store:intraDayPeriod", path);
        externalData.setProperty("id", id);
        externalData.setProperty("startDate", json.get("startDate").getCalendar());
        externalData.setProperty("endDate", json.get("endDate").getCalendar());
        externalData.setProperty("weekday1", json.get("weekday1").getBoolean());
        externalData.setProperty("weekday2", json.get("weekday2").getBoolean());
        externalData.setProperty("weekday3", json.get("weekday3").getBoolean());
        externalData.setProperty("weekday4", json.get("weekday4").getBoolean());
        externalData.setProperty("weekday5", json.get("weekday5").getBoolean());
        externalData.setProperty("weekday6", json.get("weekday6").getBoolean());
        externalData.setProperty("weekday7", json.get("weekday7").getBoolean());

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, new ArrayList<String>());

        return id;
    }

    /**
     * Date periods carry no id of their own, so each is named by its 1-based position, for example
     * the second element becomes "/products/{productId}/datePeriods/2". Their names therefore
     * depend on the order of the remote array.
     */
    private String storeDatePeriodsIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        if(json != null) {
            List<String> children = new ArrayList<String>();

            for(int i = 0; i < json.size(); i++) {
                children.add(storeDatePeriodIntoCache(ds, json.get(i), productId, String.valueOf(i+1)));
            }

            ds.getCache().setChildren("/products/" + productId + "/datePeriods", children);
        }

        return "datePeriods";
    }

    private String storeDatePeriodIntoCache(StoreDataSource ds, JsonSource json, String productId, String index) throws JSONException {
        String path = "/products/" + productId + "/datePeriods/" + index;

        ExternalDataProperties externalData = createExternalData(ds, "store:datePeriod", path);
        externalData.setProperty("startDate", json.get("startDate").getCalendar());
        externalData.setProperty("endDate", json.get("endDate").getCalendar());

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, new ArrayList<String>());

        return index;
    }

    /**
     * Stores each feature of the product and lists their uuids under the features path when the
     * array is present.
     */
    private String storeFeaturesIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        if(json != null) {
            List<String> children = new ArrayList<String>();

            for(int i = 0; i < json.size(); i++) {
                children.add(storeFeatureIntoCache(ds, json.get(i), productId));
            }

            ds.getCache().setChildren("/products/" + productId + "/features", children);
        }

        return "features";
    }

    /**
     * Features are keyed by uuid, which FEATURE_PATTERN limits to letters, digits and hyphens.
     */
    private String storeFeatureIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        String uuid = json.get("uuid").getString();
        String path = "/products/" + productId + "/features/" + uuid;

        ExternalDataProperties externalData = createExternalData(ds, "store:feature", path);

        I18n[] i18nProperties = new I18n[] {
                new I18n<>("name"),
                new I18n<>("value")
        };
        setI18nProperties(ds, externalData, json, i18nProperties);

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, new ArrayList<String>());

        return uuid;
    }

    /**
     * Stores each property of the product and lists their sanitized names under the properties
     * path when the array is present.
     */
    private String storePropertiesIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        if(json != null) {
            List<String> children = new ArrayList<String>();

            for(int i = 0; i < json.size(); i++) {
                children.add(storePropertyIntoCache(ds, json.get(i), productId));
            }

            ds.getCache().setChildren("/products/" + productId + "/properties", children);
        }

        return "properties";
    }

    private String storePropertyIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        // Each character outside letters, digits, '-' and '_' becomes '_', for example "Color /
        // Size" gives "Color___Size". Names that differ only in replaced characters map to the
        // same path, and the later one overwrites the earlier.
        String name = PROPERTY_REPLACE_PATTERN.matcher(json.get("name").getString()).replaceAll("_");
        String path = "/products/" + productId + "/properties/" + name;

        ExternalDataProperties externalData = createExternalData(ds, "store:property", path);

        I18n[] i18nProperties = new I18n[] {
                new I18n<>("name"),
                new I18n<>("value")
        };
        setI18nProperties(ds, externalData, json, i18nProperties);

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, new ArrayList<String>());

        return name;
    }

    /**
     * Stores each resource of the product and lists their ids under the resources path when the
     * array is present.
     */
    private String storeResourcesIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        if(json != null) {
            List<String> children = new ArrayList<String>();

            if(json != null) {
                for(int i = 0; i < json.size(); i++) {
                    children.add(storeResourceIntoCache(ds, json.get(i), productId));
                }
            }

            ds.getCache().setChildren("/products/" + productId + "/resources", children);
        }

        return "resources";
    }

    /**
     * Product resources are leaves keyed by id, cached with an empty child list.
     */
    private String storeResourceIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        String id = json.get("id").getString();
        String path = "/products/" + productId + "/resources/" + id;

        ExternalDataProperties externalData = createExternalData(ds, "store:resource", path);
        externalData.setProperty("xtype", json.get("xtype").getString());
        externalData.setProperty("url", json.get("url").getString());
        externalData.setProperty("smallPicture", json.get("smallPicture").getString());

        I18n[] i18nProperties = new I18n[] {
                new I18n<>("name"),
                new I18n<>("jcr:description", "description")
        };
        setI18nProperties(ds, externalData, json, i18nProperties);

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, new ArrayList<String>());
        return id;
    }

    /**
     * Stores a suggestion and also stores the suggested product, with detail, through the
     * suggestion's "productId" field. The product entry is then added as the "product" reference.
     * The suggestion JSON must therefore also carry the product fields that storeProductIntoCache
     * reads.
     */
    private AbstractExternalSubDataSource.SystemNameAndData storeSuggestionIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        String id = json.get("id").getString();
        String path = "/products/" + productId + "/suggestions/" + id;

        ExternalDataProperties externalData = createExternalData(ds, "store:suggestion", path);
        externalData.setProperty("id", id);
        externalData.setProperty("position", json.get("position").getLong());
        externalData.setProperty("discount", json.get("discount").getString());
        externalData.setProperty("required", json.get("required").getBoolean());

        // The product is written under its own "/products/{productId}" path, so loading
        // suggestions also refreshes the suggested products' full sub-trees.
        externalData.addRefProperty("product", storeProductIntoCache(ds, json, "productId", true).getData());

        List<String> children = new ArrayList<String>();

        ds.getCache().set(externalData);
        ds.getCache().setChildren(path, children);

        return new AbstractExternalSubDataSource.SystemNameAndData(id, externalData, children);
    }

    /**
     * Comments are keyed by externalCode in the path, while the remote id is kept in "uuid" for
     * the delete, update and vote calls. The author's surname is stored as pseudo.
     */
    private AbstractExternalSubDataSource.SystemNameAndData storeCommentIntoCache(StoreDataSource ds, JsonSource json, String productId) throws JSONException {
        String externalCode = json.get("externalCode").getString();
        String path = "/products/" + productId + "/comments/" + externalCode;

        ExternalDataProperties externalData = createExternalData(ds, "store:post", path);
        externalData.setProperty("uuid", json.get("id").getString());
        externalData.setProperty("jcr:title", json.get("subject").getString());
        externalData.setProperty("content", json.get("comment").getString());
        externalData.setProperty("notation", json.get("notation").getString());
        // The vote counts are stored from getString here, while noteComment later reads them
        // through getLongProperty to increment them.
        externalData.setProperty("useful", json.get("useful").getString());
        externalData.setProperty("notuseful", json.get("notuseful").getString());
        externalData.setProperty("pseudo", json.get("surname").getString());
        externalData.setProperty("userUuid", json.get("userId").getString());
        externalData.setProperty("jcr:lastModified", json.get("created").getCalendar(false));

        ds.getCache().set(externalData);

        List<String> children = new ArrayList<String>();
        ds.getCache().setChildren(path, children);

        return new AbstractExternalSubDataSource.SystemNameAndData(externalCode, externalData, children);
    }

    /**
     * Returns one "countryCode|stateCode|rate" string per local tax rate, for example country
     * "US", state "CA" and rate "7.25" give "US|CA|7.25". The list is empty when the tax rate or
     * its localTaxRates is null.
     */
    private List<String> transformTaxRatesList(JsonSource json) throws JSONException {
        List<String> result = new ArrayList<String>();

        if(json != null && json.get("localTaxRates").isNotNull()) {
            JsonSource localTaxRates = json.get("localTaxRates");

            for(int i = 0; i < localTaxRates.size(); i++) {
                JsonSource localTaxRate = localTaxRates.get(i);
                result.add(localTaxRate.get("countryCode").getString()
                        +"|"+localTaxRate.get("stateCode").getString()
                        +"|"+localTaxRate.get("rate").getString());
            }
        }

        return result;
    }

    /**
     * Collects the label of each promotion for the given language and skips promotions that have
     * no label in either form.
     */
    private List<String> transformPromotionsList(JsonSource json, String lang) throws JSONException {
        List<String> result = new ArrayList<String>();

        if(json != null && json.get("promotions").isNotNull()) {
            JsonSource promotions = json.get("promotions");

            for(int i = 0; i < promotions.size(); i++) {
                String pastille = getPastilleFromJson(promotions.get(i), lang);
                if(pastille != null) {
                    result.add(pastille);
                }
            }
        }

        return result;
    }

    /**
     * Returns the label of the product's single "promotion", or null when there is none.
     */
    private String transformPromotion(JsonSource json, String lang) throws JSONException {
        if(json != null && json.get("promotion").isNotNull()) {
            return getPastilleFromJson(json.get("promotion"), lang);
        }

        return null;
    }

    /**
     * Prefers the per-language label at {lang}.pastille, then the top-level pastille, and returns
     * null when neither is present.
     */
    private String getPastilleFromJson(JsonSource json, String lang) throws JSONException {
        String pastille;

        if (json.get(lang, "pastille").isNotNull()) {
            pastille = json.get(lang, "pastille").getString();
        } else if (json.get("pastille").isNotNull()) {
            pastille = json.get("pastille").getString();
        } else {
            pastille = null;
        }

        return pastille;
    }

    /**
     * Setter for the search result cache cap. A value of 0 or less turns off caching of query
     * results, because the position check can then never pass.
     */
    public void setMaxNumberOfSearchResultsToCache(int maxNumberOfSearchResultsToCache) {
        this.maxNumberOfSearchResultsToCache = maxNumberOfSearchResultsToCache;
    }
}
