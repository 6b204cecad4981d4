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
    private final ThreadLocal<Map<String, JCRSessionWrapper>> currentSessions = new ThreadLocal<Map<String, JCRSessionWrapper>>() {
        protected Map<String, JCRSessionWrapper> initialValue() {
            return new HashMap<String, JCRSessionWrapper>();
        }
    };

    public static JCRSessionFactory getInstance() {
        return INSTANCE;
    }

    public JCRSessionWrapper getCurrentUserSession(String workspace, Locale locale) throws RepositoryException {
        return getCurrentUserSession(workspace, locale, null);
    }

    /**
     * Every session made here is for user guest, whereas Jahia opens it for the user bound to the
     * current thread.
     */
    public JCRSessionWrapper getCurrentUserSession(String workspace, Locale locale, Locale fallbackLocale)
            throws RepositoryException {
        String ws = workspace == null ? "default" : workspace;
        String key = ws + "/" + locale + "/" + fallbackLocale;
        JCRSessionWrapper s = currentSessions.get().get(key);
        if (s == null) {
            s = new JCRSessionWrapper(new JahiaUser("guest"), ws, locale, fallbackLocale);
            currentSessions.get().put(key, s);
        }
        return s;
    }

    JCRSessionWrapper getSystemSession() {
        return new JCRSessionWrapper(new JahiaUser(" system "), "default", null, null);
    }

    /**
     * This stub only forgets the thread's sessions, while Jahia also logs each of them out.
     */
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
