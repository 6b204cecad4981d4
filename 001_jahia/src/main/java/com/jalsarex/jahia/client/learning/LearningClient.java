package com.jalsarex.jahia.client.learning;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.json.JsonSource;

import java.util.Calendar;

import org.json.JSONException;

/**
 * Recommendation queries. Each returns null when the client is null or the call does not succeed.
 */
public class LearningClient {
  public static String[] cooccurences(StoreClient client, String productId) throws JSONException {
    if (null != client) {
      // Cooccurrences are always requested for the view action. There is no other action for this
      // call.
      final ServerUrlGet url = client.initUrlGet("/learning/" + productId + "/cooccurrence");
      url.addParam("action", "view");
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        final JsonSource arr = result.getResultAsArray();
        return arr.getStringArray();
      }
    }
    return null;
  }

  /**
   * @param client
   * @param action the action to consider
   * @param count max number of skus that should be returned
   * @param historyCount max number of items to take in account in user's history
   *        in order to match similar skus
   * @param matchCount sent as the match_count parameter
   * @param trackingUuid
   * @return an array of skus similar to the ones in the user's history.
   * @throws JSONException
   */
  public static String[] similarity(StoreClient client, String action, long count,
      long historyCount, long matchCount, String trackingUuid) throws JSONException {
    if (null != client) {
      // The tracking uuid in the path selects whose history is matched.
      final ServerUrlGet url = client.initUrlGet("/learning/" + trackingUuid + "/history");
      url.addParam("action", action);
      url.addParam("history_count", historyCount);
      url.addParam("count", count);
      url.addParam("match_count", matchCount);
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        final JsonSource arr = result.getResultAsArray();
        return arr.getStringArray();
      }
    }
    return null;
  }

  /**
   * @param client
   * @param uuid the uuid whose frequent item sets are requested
   * @param frequency sent as the frequency parameter
   * @param small if true the _1 part of the response is returned, otherwise the _2 part
   * @return the selected part of the response.
   * @throws JSONException
   */
  public static String[] frequentItemSet(StoreClient client, String uuid, double frequency,
      boolean small) throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/learning/" + uuid + "/fis");
      // Frequency is sent as a decimal value.
      url.addParam("frequency", frequency);
      final ServerResult result = client.invoke(url);
      if (result != null && result.isSuccess()) {
        final JsonSource obj = result.getResultAsObject();
        // The response object holds two arrays, under _1 and _2. The other array is discarded.
        if (small) {
          return obj.get("_1").getStringArray();
        } else {
          return obj.get("_2").getStringArray();
        }
      }
    }
    return null;

  }

  /**
   * Return the most popular products for the action defined by the actions parameter
   * 
   * @param client
   * @param actions the action to consider
   * @param count max number of skus that should be returned
   * @param since
   * @param withQuantity
   * @return an array of the most popular skus.
   * @throws JSONException
   */

  public static String[] getMostPopular(StoreClient client, String actions, long count,
      Calendar since, Boolean withQuantity) throws JSONException {
    if (null != client) {
      final ServerUrlGet url = client.initUrlGet("/learning/popular");
      url.addParam("action", actions);
      url.addParam("count", count);
      // Since is formatted to day precision, so any time of day is dropped.
      url.addParam("since", since, "yyyyMMdd");
      // A null withQuantity is sent as false, so the parameter is always present.
      url.addParam("with_quantity", withQuantity != null ? withQuantity : false);
      final ServerResult result = client.invoke(url);
      if (result.isSuccess()) {
        final JsonSource arr = result.getResultAsArray();

        return arr.getStringArray();
      }
    }
    return null;
  }

}
