/*
 * Serves the /users root and the connected user's node from the account service, caching both in
 * the data source cache. The root is built locally with no server call and lists only the
 * connected user's uuid. The user node is filled from AccountClient.getConnectedUser and lists two
 * fixed child names. No query is served, and flushUser clears the output cache for the connected
 * user's path.
 */
package com.jalsarex.jahia.datasource.pay;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.datasource.PayDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalQuery;
import org.json.JSONException;

public class UserSubDataSource extends AbstractPaySubDataSource {

  private static Pattern USERS_PATTERN = Pattern.compile("^/users$");
  private static Pattern USER_PATTERN = Pattern.compile("^/users/([A-Za-z0-9-]+)$");

  @Override
  public String[] getSupportedNodeTypes() {
    return new String[] {"pay:users", "pay:user"};
  }

  @Override
  public boolean isMatches(PathMatcher path) {
    return path.isMatches(USERS_PATTERN) || path.isMatches(USER_PATTERN);
  }

  @Override
  public ExternalDataProperties getExternalDataPropertiesByPath(
      PayDataSource ds, PayClient client, PathMatcher path, boolean useCache)
      throws JSONException {
    ExternalDataProperties externalData = (useCache ? ds.getCache().getByPath(path) : null);
    if (externalData == null) {
      final UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
      if (path.isMatches(USERS_PATTERN)) {
        // The root carries no properties of its own, so it is created and cached without
        // contacting the server, whoever is connected.
        externalData = createExternalData(ds, "pay:users", "/users");
        ds.getCache().set(externalData);
      } else if (path.isMatches(USER_PATTERN)
          && (userInfos == null || path.first().equals(userInfos.getUuid()))) {
        JsonSource json = AccountClient.getConnectedUser(client);
        if (json != null) {
          String uuid = json.get("uuid").getString();
          externalData = createExternalData(ds, "pay:user", "/users/" + uuid);
          externalData.setProperty("uuid", uuid);
          externalData.setProperty("email", json.get("email").getString());
          // Response keys are camel-cased (birthDate, firstName, lastName) while stored property
          // names are lowercase; civility is taken from its nested name field.
          externalData.setProperty("birthdate", json.get("birthDate").getCalendar());
          externalData.setProperty("civility", json.get("civility", "name").getString());
          externalData.setProperty("firstname", json.get("firstName").getString());
          externalData.setProperty("lastname", json.get("lastName").getString());
          ds.getCache().set(externalData);
        }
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
      if (path.isMatches(USERS_PATTERN)) {
        // With no connected user the root lists no children, but the empty list is still cached.
        children = new ArrayList<String>();
        if (CFRequestContext.getConnectedUserInfos() != null) {
          children.add(CFRequestContext.getConnectedUserInfos().getUuid());
        }
        ds.getCache().setChildren(path, children);
      } else if (path.isMatches(USER_PATTERN)
          && (userInfos != null && path.first().equals(userInfos.getUuid()))) {
        children = new ArrayList<String>();
        // These two names are fixed; this class serves neither, since USERS_PATTERN and
        // USER_PATTERN match no deeper path.
        children.add("billingAddress");
        children.add("shippingAddress");
        ds.getCache().setChildren(path, children);
      }
    }
    return children;
  }

  @Override
  public List<String> executeQuery(
      PayDataSource ds, PayClient client, String nodeType, ExternalQuery query)
      throws RepositoryException, JSONException {
    // No query is supported: null is returned for every node type.
    return null;
  }

  /**
   * Does nothing when no user is connected; otherwise it flushes the output cache for that user's
   * path, for example /users/ab12.
   */
  public void flushUser(PayDataSource ds) {
    final UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
    if (userInfos != null) {
      flushOutputCache(ds, "/users/" + userInfos.getUuid(), true);
    }
  }
}
