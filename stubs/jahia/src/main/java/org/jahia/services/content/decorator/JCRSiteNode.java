// Stand-in for the host CMS API: a site node (/sites/<key>) with its languages and modules.
package org.jahia.services.content.decorator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;

public class JCRSiteNode extends JCRNodeWrapper {

    public JCRSiteNode(JCRSessionWrapper session, Data data) {
        super(session, data);
    }

    public String getSiteKey() {
        try {
            return getName();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public JCRSiteNode getResolveSite() {
        return this;
    }

    public Set<String> getLanguages() {
        return new LinkedHashSet<String>(list("j:languages"));
    }

    public Set<String> getActiveLiveLanguages() {
        Set<String> l = getLanguages();
        l.removeAll(list("j:inactiveLiveLanguages"));
        return l;
    }

    public String getDefaultLanguage() {
        return getPropertyAsString("j:defaultLanguage");
    }

    public boolean isMixLanguagesActive() {
        return "true".equals(getPropertyAsString("j:mixLanguage"));
    }

    public List<String> getInstalledModules() {
        return list("j:installedModules");
    }

    /**
     * Gives only the modules listed in j:installedModules, unlike Jahia, which adds every module
     * they depend on.
     */
    public List<String> getInstalledModulesWithAllDependencies() {
        return getInstalledModules();
    }

    public JCRNodeWrapper getHome() throws RepositoryException {
        for (javax.jcr.Node n : getNodes()) {
            if (n.hasProperty("j:isHomePage") && n.getProperty("j:isHomePage").getBoolean()) {
                return (JCRNodeWrapper) n;
            }
        }
        return hasNode("home") ? getNode("home") : null;
    }

    private List<String> list(String name) {
        String s = getPropertyAsString(name);
        return s == null || s.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(s.split(" ")));
    }
}
