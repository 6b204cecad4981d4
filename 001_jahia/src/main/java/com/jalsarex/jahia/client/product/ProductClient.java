/*
 * Wraps the product and SKU endpoints of the store server: reading products, SKUs, suggestions,
 * comparisons and search results, and creating, updating, noting and deleting product comments.
 * Each static method builds a GET, POST, PUT or DELETE URL from the StoreClient, sends it with
 * invoke and unwraps the response. Readers return a JsonSource, often the "list" member of a
 * wrapping object, or null when the client is null or the call fails. Comment writers return
 * nothing on success and turn failures into their own exception types, whose message is either a
 * fixed key or the server's error type.
 */
package com.jalsarex.jahia.client.product;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.ServerResultException;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.product.exception.CreateCommentException;
import com.jalsarex.jahia.client.product.exception.DeleteCommentException;
import com.jalsarex.jahia.client.product.exception.NoteCommentException;
import com.jalsarex.jahia.client.product.exception.UpdateCommentException;
import com.jalsarex.jahia.client.product.model.CreateCommentModel;
import com.jalsarex.jahia.client.product.model.NoteCommentModel;
import com.jalsarex.jahia.client.product.model.UpdateCommentModel;
import com.jalsarex.jahia.client.url.ServerUrlDelete;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.client.url.ServerUrlPost;
import com.jalsarex.jahia.client.url.ServerUrlPut;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.query.ProductQueryParser;
import com.jalsarex.jahia.query.SkuQueryParser;
import com.jalsarex.jahia.util.CFRequestContext;

import org.json.JSONException;

public class ProductClient {
  /**
   * The query parser writes its own criteria onto the URL, and only the "list" member of the
   * returned object is passed back, so any other members of the wrapper are dropped.
   */
  public static JsonSource getProducts(StoreClient client, ProductQueryParser search)
      throws JSONException {
    // A null client yields null without sending any request.
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/products");
      search.addToServerUrl(url);
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        return result.getResultAsObject().get("list");
      }
    }
    return null;
  }

  public static JsonSource getProductById(StoreClient client, String permalink,
      boolean addToHistory) throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/products/" + permalink);
      // addToHistory is forwarded to the server as the historize flag.
      url.addParam("historize", addToHistory);
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        return result.getResultAsObject();
      }
    }
    return null;
  }

  public static JsonSource getComments(StoreClient client, String permalink) throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/products/" + permalink + "/comments");
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        return result.getResultAsObject().get("list");
      }
    }
    return null;
  }


  public static JsonSource getCommentByCode(StoreClient client, String permalink, String commentCode)
      throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/products/" + permalink + "/comments/"
          + commentCode);
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        return result.getResultAsObject();
      }
    }
    return null;
  }

  /**
   * Posts the model as JSON and returns quietly on success. A null client also returns without
   * sending anything or throwing.
   */
  public static void createComment(StoreClient client, String permalink, CreateCommentModel model)
      throws CreateCommentException {
    if (null != client) {
      final ServerUrlPost url = client.initUrlPost("/products/" + permalink + "/comments");
      url.setJsonObject(model);
      final ServerResult result = client.invoke(url);
      if (result != null && result.isSuccess()) {
        return;
      } else if (result == null) {
        // A null result means no response was obtained, so it is reported with the generic unknown
        // key.
        throw new CreateCommentException("unknown");
      } else {
        ServerResultException err = result.getResultException();
        // Known server error types become message keys, and any other type collapses to unknown.
        // For example, NotAuthorizedException becomes not.authorized.
        if (err.isTypeOf("NotAuthorizedException")) {
          throw new CreateCommentException("not.authorized");
        } else if (err.isTypeOf("CommentAlreadyExistsException")) {
          throw new CreateCommentException("comment.alreaday.exists");
        } else {
          throw new CreateCommentException("unknown");
        }
      }
    }
  }

  public static void updateComment(StoreClient client, String permalink, String commentCode,
      UpdateCommentModel model) throws UpdateCommentException {
    if (null != client) {
      final ServerUrlPut url = client.initUrlPut("/products/" + permalink + "/comments/"
          + commentCode);
      url.setJsonObject(model);
      final ServerResult result = client.invoke(url);
      if (result != null && result.isSuccess()) {
        return;
      } else if (result == null) {
        throw new UpdateCommentException("unknown");
      } else {
        ServerResultException err = result.getResultException();
        // Unlike createComment, the server's error type is passed through unchanged as the
        // message, so callers see the raw type name.
        throw new UpdateCommentException(err.getType());
      }
    }
  }

  public static void noteComment(StoreClient client, String permalink, String commentCode,
      NoteCommentModel model) throws NoteCommentException {
    if (null != client) {
      // Uses POST on the same comment path that updateComment addresses with PUT, so the two calls
      // differ only in HTTP method and body model.
      final ServerUrlPost url = client
          .initUrlPost("/products/" + permalink + "/comments/" + commentCode);
      url.setJsonObject(model);
      final ServerResult result = client.invoke(url);
      if (result != null && result.isSuccess()) {
        return;
      } else if (result == null) {
        throw new NoteCommentException("unknown");
      } else {
        ServerResultException err = result.getResultException();
        throw new NoteCommentException(err.getType());
      }
    }
  }

  /**
   * A null client returns silently. Failures carry the server's error type, or unknown when no
   * result came back.
   */
  public static void deleteComment(StoreClient client, String permalink, String commentCode)
      throws DeleteCommentException {
    if (null != client) {
      final ServerUrlDelete url = client.initUrlDelete("/products/" + permalink + "/comments/"
          + commentCode);
      final ServerResult result = client.invoke(url);
      if (result != null && result.isSuccess()) {
        return;
      } else if (result == null) {
        throw new DeleteCommentException("unknown");
      } else {
        ServerResultException err = result.getResultException();
        throw new DeleteCommentException(err.getType());
      }
    }
  }

  /**
   * Searches SKUs with the parser's criteria and, like getProducts, returns only the list member.
   */
  public static JsonSource getSkus(StoreClient client, SkuQueryParser search) throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/skus");
      search.addToServerUrl(url);
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        return result.getResultAsObject().get("list");
      }
    }
    return null;
  }

  /**
   * This overload lists the SKUs of one product, read as an array rather than as a list member.
   */
  public static JsonSource getSkus(StoreClient client, String permalink) throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/products/" + permalink + "/skus");
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        return result.getResultAsArray();
      }
    }
    return null;
  }

  public static JsonSource getSkuById(StoreClient client, String skuId) throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/skus/" + skuId);
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        return result.getResultAsObject();
      }
    }
    return null;
  }

  public static JsonSource getSuggestions(StoreClient client, String permalink)
      throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/products/" + permalink + "/suggestions");
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        return result.getResultAsArray();
      }
    }
    return null;
  }

  public static JsonSource getSuggestionById(StoreClient client, String permalink,
      String suggestionId) throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/products/" + permalink + "/suggestions/"
          + suggestionId);
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        return result.getResultAsObject();
      }
    }
    return null;
  }

  public static JsonSource search(StoreClient client, String keywords, String category,
      long maxItemPerPage) throws JSONException {
    if (null != client) {
      // Always asks for the first page (pageOffset 0) with highlighting on. The page is sized by
      // maxItemPerPage and filtered by the current request's shipping country.
      final ServerUrlGet url = client.initUrlGet("/products/find");
      url.addParam("highlight", true);
      url.addParam("country", CFRequestContext.getShippingInfo().getCountry());
      url.addParam("query", keywords);
      url.addParam("categoryPath", category);
      url.addParam("maxItemPerPage", maxItemPerPage);
      url.addParam("pageOffset", 0);
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        final JsonSource jo = result.getResultAsObject();
        // The list is returned only when the object exists and its list member is not null;
        // otherwise the method falls through to null.
        if (jo != null && jo.get("list").isNotNull()) {
          return jo.get("list");
        }
      }
    }
    return null;
  }

  /**
   * Compare products
   * 
   * @param client
   * @param ids : the ids of the products to be compared
   * @throws JSONException
   */
  public static JsonSource compareProducts(StoreClient client, String ids) throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/products/compare");
      // All ids go into one ids parameter, formatted as the caller supplied them, and the whole
      // response object is returned.
      url.addParam("ids", ids);

      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        return result.getResultAsObject();
      }
    }
    return null;
  }
}
