// Stand-in for the host CMS API: in-memory repository (workspaces "default" and "live"), current sessions and mounted providers.
package org.jahia.services.content;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;

import org.jahia.services.usermanager.JahiaUser;

public class JCRSessionFactory {

    private static final JCRSessionFactory INSTANCE = new JCRSessionFactory();

    private final Map<String, Map<String, JCRNodeWrapper.Data>> stores = new HashMap<String, Map<String, JCRNodeWrapper.Data>>();
    private final Map<String, JCRNodeWrapper.Data> roots = new HashMap<String, JCRNodeWrapper.Data>();
    private final Map<String, JCRStoreProvider> mountedProviders = new ConcurrentHashMap<String, JCRStoreProvider>();
    private final ThreadLocal<JahiaUser> currentUser = new ThreadLocal<JahiaUser>();
    private final ThreadLocal<Map<String, JCRSessionWrapper>> currentSessions = new ThreadLocal<Map<String, JCRSessionWrapper>>() {
        protected Map<String, JCRSessionWrapper> initialValue() {
            return new HashMap<String, JCRSessionWrapper>();
        }
    };

    public static JCRSessionFactory getInstance() {
        return INSTANCE;
    }

    public JCRSessionWrapper getCurrentUserSession() throws RepositoryException {
        return getCurrentUserSession(null, null, null);
    }

    public JCRSessionWrapper getCurrentUserSession(String workspace) throws RepositoryException {
        return getCurrentUserSession(workspace, null, null);
    }

    public JCRSessionWrapper getCurrentUserSession(String workspace, Locale locale) throws RepositoryException {
        return getCurrentUserSession(workspace, locale, null);
    }

    public JCRSessionWrapper getCurrentUserSession(String workspace, Locale locale, Locale fallbackLocale)
            throws RepositoryException {
        String ws = workspace == null ? "default" : workspace;
        JahiaUser user = getCurrentUser();
        String key = user.getUsername() + "/" + ws + "/" + locale + "/" + fallbackLocale;
        JCRSessionWrapper s = currentSessions.get().get(key);
        if (s == null) {
            s = new JCRSessionWrapper(user, ws, locale, fallbackLocale, false);
            currentSessions.get().put(key, s);
        }
        return s;
    }

    JCRSessionWrapper getSystemSession(String workspace, Locale locale) {
        return new JCRSessionWrapper(new JahiaUser(" system "), workspace == null ? "default" : workspace, locale, null, true);
    }

    public JahiaUser getCurrentUser() {
        JahiaUser u = currentUser.get();
        return u != null ? u : new JahiaUser("guest");
    }

    public void setCurrentUser(JahiaUser user) {
        currentUser.set(user);
    }

    public void closeAllSessions() {
        currentSessions.get().clear();
    }

    public Map<String, JCRStoreProvider> getMountPoints() {
        return mountedProviders;
    }

    synchronized Map<String, JCRNodeWrapper.Data> getStore(String workspace) {
        Map<String, JCRNodeWrapper.Data> store = stores.get(workspace);
        if (store == null) {
            store = new ConcurrentHashMap<String, JCRNodeWrapper.Data>();
            JCRNodeWrapper.Data root = new JCRNodeWrapper.Data("", null, "rep:root");
            store.put(root.id, root);
            stores.put(workspace, store);
            roots.put(workspace, root);
        }
        return store;
    }

    JCRNodeWrapper.Data getRoot(String workspace) {
        getStore(workspace);
        return roots.get(workspace);
    }
}
