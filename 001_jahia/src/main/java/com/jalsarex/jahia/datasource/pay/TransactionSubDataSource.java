/*
 * Serves the connected user's payment transactions as a tree of nodes: a transaction at
 * /users/{user}/{transaction}, its cart below it, the cart's items, and each item's registered
 * people. Lookups first try the PayDataSource cache. On a miss, they check that the user segment
 * equals the connected user's uuid, fetch that one transaction from the transaction client by uuid
 * and the user's email, and write the whole subtree into the cache. The requested path is then
 * read back from the cache. Queries on pay:transaction fetch by parsed criteria and cache each
 * result the same way.
 */
package com.jalsarex.jahia.datasource.pay;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.transaction.TransactionClient;
import com.jalsarex.jahia.datasource.AbstractExternalSubDataSource;
import com.jalsarex.jahia.datasource.PayDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.query.SearchQueryParser;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class TransactionSubDataSource extends AbstractPaySubDataSource {

  /**
   * Segments accept only ASCII letters, digits and hyphens, so a node whose id holds any other
   * character can be cached but never matched. The four patterns nest, each adding one level under
   * the transaction with "cart" as a literal segment. For example, /users/ab12/t-9/cart/5/r1
   * matches only REGISTERED_CART_ITEM_PATTERN.
   */
  private static Pattern TRANSACTION_PATTERN =
      Pattern.compile("^/users/([A-Za-z0-9-]+)/([0-9a-zA-Z-]+)$");
  private static Pattern CART_PATTERN =
      Pattern.compile("^/users/([A-Za-z0-9-]+)/([0-9a-zA-Z-]+)/cart$");
  private static Pattern CART_ITEM_PATTERN =
      Pattern.compile("^/users/([A-Za-z0-9-]+)/([0-9a-zA-Z-]+)/cart/([0-9a-zA-Z-]+)$");
  private static Pattern REGISTERED_CART_ITEM_PATTERN =
      Pattern.compile(
          "^/users/([A-Za-z0-9-]+)/([0-9a-zA-Z-]+)/cart/([0-9a-zA-Z-]+)/([0-9a-zA-Z-]+)$");

  @Override
  public String[] getSupportedNodeTypes() {
    // One type per pattern, in the same order as the patterns nest: transaction, cart, cart item,
    // registered cart item.
    return new String[] {
      "pay:transaction", "pay:cart", "pay:cartItem", "pay:registeredCartItem"
    };
  }

  @Override
  public boolean isMatches(PathMatcher path) {
    return path.isMatches(TRANSACTION_PATTERN)
        || path.isMatches(CART_PATTERN)
        || path.isMatches(CART_ITEM_PATTERN)
        || path.isMatches(REGISTERED_CART_ITEM_PATTERN);
  }

  @Override
  public ExternalDataProperties getExternalDataPropertiesByPath(
      PayDataSource ds, PayClient client, PathMatcher path, boolean useCache) throws JSONException {
    // With useCache false the cache is not read and the transaction is refetched, but the reload
    // still writes into the cache and the result is read from it.
    ExternalDataProperties externalData = (useCache ? ds.getCache().getByPath(path) : null);
    if (externalData == null) {
      final UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
      // && binds tighter than ||, so each pattern is paired with its own ownership test, which
      // passes only when a user is connected and the first path segment equals that user's uuid. A
      // path under another user, or any path with no connected user, returns null without a server
      // call.
      if (path.isMatches(TRANSACTION_PATTERN)
              && (userInfos != null && path.first().equals(userInfos.getUuid()))
          || path.isMatches(CART_PATTERN)
              && (userInfos != null && path.first().equals(userInfos.getUuid()))
          || path.isMatches(CART_ITEM_PATTERN)
              && (userInfos != null && path.first().equals(userInfos.getUuid()))
          || path.isMatches(REGISTERED_CART_ITEM_PATTERN)
              && (userInfos != null && path.first().equals(userInfos.getUuid()))) {
        // Loads the whole transaction subtree rather than the one requested node, so a single
        // fetch fills the cache for the transaction, its cart, items and registered items;
        // path.second() is used as the transaction uuid.
        loadServerAndStoreTransaction(ds, client, path.second());
        // The result comes from the cache, not from the load, so it is found only if the server
        // returned this transaction and its stored path equals the requested one.
        externalData = ds.getCache().getByPath(path);
      }
    }
    return externalData;
  }

  @Override
  public List<String> getChildrenByPath(
      PayDataSource ds, PayClient client, PathMatcher path, boolean useCache) throws JSONException {
    List<String> children = (useCache ? ds.getCache().getChildrenByPath(path) : null);
    if (children == null) {
      final UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
      // Registered cart items are left out of this group: they are leaves, so the else branch
      // answers them without contacting the server.
      if (path.isMatches(TRANSACTION_PATTERN)
              && (userInfos != null && path.first().equals(userInfos.getUuid()))
          || path.isMatches(CART_PATTERN)
              && (userInfos != null && path.first().equals(userInfos.getUuid()))
          || path.isMatches(CART_ITEM_PATTERN)
              && (userInfos != null && path.first().equals(userInfos.getUuid()))) {
        loadServerAndStoreTransaction(ds, client, path.second());
        children = ds.getCache().getChildrenByPath(path);
      } else if (path.isMatches(REGISTERED_CART_ITEM_PATTERN)
          && (userInfos != null && path.first().equals(userInfos.getUuid()))) {
        children = new ArrayList<String>();
        // Storing the empty list lets a later cached lookup of this leaf find it instead of
        // missing.
        ds.getCache().setChildren(path, children);
      }
    }
    return children;
  }

  @Override
  public List<String> executeQuery(
      PayDataSource ds, PayClient client, String nodeType, ExternalQuery query)
      throws RepositoryException, JSONException {
    // Stays null for any other node type, when no user is connected, or when the client returns
    // null; a response with no entries gives an empty list.
    List<String> result = null;
    if ("pay:transaction".equals(nodeType)) {
      if (CFRequestContext.getConnectedUserInfos() != null) {
        final SearchQueryParser search = new SearchQueryParser();
        // The parsed query supplies both the criteria sent to the server and the path filter
        // applied below.
        search.parse(query);
        JsonSource json =
            TransactionClient.listTransactionsByCriteria(
                client,
                CFRequestContext.getConnectedUserInfos().getEmail(),
                search);
        if (json != null) {
          result = new ArrayList<>();
          for (int i = 0; i < json.size(); i++) {
            // Every returned transaction is cached, even when the path filter then drops it from
            // the result.
            AbstractExternalSubDataSource.SystemNameAndData transaction =
                storeTransactionIntoCache(ds, json.get(i));
            // Compares the cached node's path, together with the data source's mount point,
            // against the query's path constraint.
            if (search.isMatchPath(ds.getMountPoint(), transaction.getData().getPath())) {
              result.add(transaction.getPath());
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Requires a connected user, since getConnectedUserInfos() is dereferenced without a check; both
   * callers reach it only after their ownership test has confirmed one.
   */
  private void loadServerAndStoreTransaction(PayDataSource ds, PayClient client, String uuid)
      throws JSONException {
    final SearchQueryParser search = new SearchQueryParser();
    // Filtering by transaction uuid narrows the server's answer to that transaction; if several
    // entries still come back, each is cached.
    search.setTransactionUuid(uuid);
    JsonSource json =
        TransactionClient.listTransactionsByCriteria(
            client,
            CFRequestContext.getConnectedUserInfos().getEmail(),
            search);
    if (json != null) {
      for (int i = 0; i < json.size(); i++) {
        storeTransactionIntoCache(ds, json.get(i));
      }
    }
  }

  private AbstractExternalSubDataSource.SystemNameAndData storeTransactionIntoCache(
      PayDataSource ds, JsonSource json) throws JSONException {
    // The node path uses the connected user's uuid rather than a value from the response, keeping
    // cached transactions under the same user segment that the ownership checks compare against.
    final String userId = String.valueOf(CFRequestContext.getConnectedUserInfos().getUuid());
    final String uuid = json.get("uuid").getString();
    final String currencyCode = json.get("currency", "code").getString();
    final String currencyFractionDigits = json.get("currency", "fractionDigits").getString();
    // For example, user ab12 and transaction t-9 give /users/ab12/t-9, with the cart at
    // /users/ab12/t-9/cart.
    final String path = "/users/" + userId + "/" + uuid;
    ExternalDataProperties externalData = createExternalData(ds, "pay:transaction", path);
    externalData.setProperty("transactionUuid", json.get("transactionUUID").getString());
    externalData.setProperty("amount", json.get("amount").getLong());
    externalData.setProperty("transactionDate", json.get("transactionDate").getCalendar(false));
    externalData.setProperty("status", json.get("status", "name").getString());
    externalData.setProperty("paymentType", json.get("paymentType", "name").getString());
    externalData.setProperty("currencyCode", currencyCode);
    externalData.setProperty("currencyFractionDigits", currencyFractionDigits);
    // Child names of the transaction; stays empty when there is no cart, so the transaction is
    // still cached as having no children.
    final List<String> children = new ArrayList<String>();
    // "extra" holds the cart as a serialized JSON object
    if (json.get("extra").isNotNull()) {
      JsonSource jsonCart = JsonSource.create(JsonSource.Type.Object, json.get("extra").getString());
      String cart = storeCartIntoCache(ds, jsonCart, path, currencyCode, currencyFractionDigits);
      if (cart != null) {
        children.add(cart);
      }
    }
    // Nested nodes are written first: by the time the transaction and its child list are stored,
    // the whole cart subtree is already in the cache.
    ds.getCache().set(externalData);
    ds.getCache().setChildren(path, children);
    return new AbstractExternalSubDataSource.SystemNameAndData(uuid, externalData, children);
  }

  private String storeCartIntoCache(
      PayDataSource ds,
      JsonSource json,
      String parentPath,
      String currencyCode,
      String currencyFractionDigits)
      throws JSONException {
    // A null cart stores nothing and returns null, so the transaction gets no cart child.
    if (json != null) {
      final String path = parentPath + "/cart";
      ExternalDataProperties externalData = createExternalData(ds, "pay:cart", path);
      externalData.setProperty("count", json.get("count").getLong());
      externalData.setProperty("price", json.get("price").getLong());
      externalData.setProperty("endPrice", json.get("endPrice").getLong());
      externalData.setProperty("reduction", json.get("reduction").getLong());
      externalData.setProperty("shipping", json.get("shippingPrice").getLong());
      externalData.setProperty("finalPrice", json.get("finalPrice").getLong());
      // Currency values come from the transaction, not from the cart JSON, so every node in the
      // subtree carries the same currency code and fraction digits.
      externalData.setProperty("currencyCode", currencyCode);
      externalData.setProperty("currencyFractionDigits", currencyFractionDigits);
      final List<String> children = new ArrayList<String>();
      if (json.get("cartItems").isNotNull()) {
        JsonSource jsonCartItems = json.get("cartItems");
        for (int i = 0; i < jsonCartItems.size(); i++) {
          JsonSource jsonCartItem = jsonCartItems.get(i);
          String cartItem =
              storeCartItemIntoCache(
                  ds, jsonCartItem, path, currencyCode, currencyFractionDigits);
          if (cartItem != null) {
            children.add(cartItem);
          }
        }
      }
      ds.getCache().set(externalData);
      ds.getCache().setChildren(path, children);
      // This literal child name must stay in step with the "cart" segment in CART_PATTERN and
      // CART_ITEM_PATTERN.
      return "cart";
    }
    return null;
  }

  private String storeCartItemIntoCache(
      PayDataSource ds,
      JsonSource json,
      String parentPath,
      String currencyCode,
      String currencyFractionDigits)
      throws JSONException {
    if (json != null) {
      final String id = json.get("id").getString();
      // The item's id becomes the path segment: id 5 under /users/ab12/t-9/cart gives
      // /users/ab12/t-9/cart/5. It must fit [0-9a-zA-Z-]+ to be reachable through
      // CART_ITEM_PATTERN.
      final String path = parentPath + "/" + id;
      ExternalDataProperties externalData = createExternalData(ds, "pay:cartItem", path);
      externalData.setProperty("id", id);
      // Product, sku and date fields are read from the nested customs object, while quantity,
      // prices and tax are read from the item itself.
      externalData.setProperty("productId", json.get("customs", "productId").getLong());
      externalData.setProperty("xtype", json.get("customs", "xtype").getString());
      externalData.setProperty("calendarType", json.get("customs", "calendarType").getString());
      externalData.setProperty("skuId", json.get("customs", "skuId").getLong());
      externalData.setProperty("productName", json.get("customs", "productName").getString());
      externalData.setProperty("skuName", json.get("customs", "skuName").getString());
      externalData.setProperty("quantity", json.get("quantity").getLong());
      externalData.setProperty("price", json.get("price").getLong());
      externalData.setProperty("salePrice", json.get("salePrice").getLong());
      externalData.setProperty("endPrice", json.get("endPrice").getLong());
      externalData.setProperty("saleEndPrice", json.get("saleEndPrice").getLong());
      externalData.setProperty("totalPrice", json.get("totalPrice").getLong());
      externalData.setProperty("saleTotalPrice", json.get("saleTotalPrice").getLong());
      externalData.setProperty("totalEndPrice", json.get("totalEndPrice").getLong());
      externalData.setProperty("saleTotalEndPrice", json.get("saleTotalEndPrice").getLong());
      externalData.setProperty("tax", json.get("tax").getDouble());
      externalData.setProperty("startDate", json.get("customs", "startDate").getCalendar());
      externalData.setProperty("endDate", json.get("customs", "endDate").getCalendar());
      externalData.setProperty("currencyCode", currencyCode);
      externalData.setProperty("currencyFractionDigits", currencyFractionDigits);
      final List<String> children = new ArrayList<String>();
      if (json.get("registeredCartItems").isNotNull()) {
        JsonSource jsonRegisteredCartItemVOs = json.get("registeredCartItems");
        for (int i = 0; i < jsonRegisteredCartItemVOs.size(); i++) {
          String registeredCartItem =
              storeRegisteredCartItemIntoCache(ds, jsonRegisteredCartItemVOs.get(i), path);
          if (registeredCartItem != null) {
            children.add(registeredCartItem);
          }
        }
      }
      ds.getCache().set(externalData);
      ds.getCache().setChildren(path, children);
      return id;
    }
    return null;
  }

  private String storeRegisteredCartItemIntoCache(PayDataSource ds, JsonSource json,
      String parentPath)
      throws JSONException {
    // Registered cart items are leaves: an empty child list is cached with each one so that
    // lookups of their children can be answered from the cache.
    if (json != null) {
      final String id = json.get("id").getString();
      final String path = parentPath + "/" + id;
      ExternalDataProperties externalData = createExternalData(ds, "pay:registeredCartItem", path);
      externalData.setProperty("id", id);
      externalData.setProperty("email", json.get("email").getString());
      externalData.setProperty("firstname", json.get("firstname").getString());
      externalData.setProperty("lastname", json.get("lastname").getString());
      externalData.setProperty("phone", json.get("phone").getString());
      externalData.setProperty("birthdate", json.get("birthdate").getCalendar());
      ds.getCache().set(externalData);
      ds.getCache().setChildren(path, new ArrayList<String>());
      return id;
    }
    return null;
  }
}
