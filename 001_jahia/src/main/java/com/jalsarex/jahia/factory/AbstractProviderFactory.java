/*
 * Mounts external commerce content into the Jahia repository per site, keeping one client and one
 * data source for each site identifier in two maps. createMountPoint adds a mount-point node under
 * the site. mountProvider then checks the license, builds or reuses the site's client and data
 * source through createExternalDataSource, and configures the ExternalStoreProviderPrototype bean.
 * It starts that provider only when a data source was made. Subclasses supply the key, the node
 * type, the client, and the settings node and bean name that the data source needs.
 */
package com.jalsarex.jahia.factory;

import com.jalsarex.jahia.client.CommonWebClient;
import com.jalsarex.jahia.datasource.AbstractExternalDataSource;
import com.jalsarex.jahia.filter.web.CFWebFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.jahia.data.templates.JahiaTemplatesPackage;
import org.jahia.exceptions.JahiaInitializationException;
import org.jahia.modules.external.ExternalContentStoreProvider;
import org.jahia.security.license.LicenseCheckerService;
import org.jahia.services.SpringContextSingleton;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.content.JCRStoreProvider;
import org.jahia.services.content.ProviderFactory;
import org.jahia.services.content.decorator.JCRMountPointNode;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.content.nodetypes.ExtendedNodeType;
import org.jahia.services.content.nodetypes.ExtendedPropertyDefinition;
import org.jahia.services.content.nodetypes.NodeTypeRegistry;
import org.jahia.services.templates.JahiaModuleAware;
import org.jahia.utils.i18n.Messages;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

abstract public class AbstractProviderFactory<C extends CommonWebClient, D extends AbstractExternalDataSource<C>> implements ProviderFactory, ApplicationContextAware, JahiaModuleAware {

    /**
     * createExternalDataSource calls this on every mount with settings, with no null check, to
     * swap a client's tracking cookie info.
     */
    protected CFWebFilter cookiesManagerFilter;
    protected ApplicationContext applicationContext;
    protected String operatingMode;
    /**
     * Both caches are keyed by site node identifier. Entries are created the first time a site
     * with settings is mounted, and unmountProvider removes them.
     */
    protected Map<String, C> mapClient = new HashMap<String, C>();
    protected Map<String, D> mapExternalDataSource = new HashMap<String, D>();
    protected JahiaTemplatesPackage jahiaTemplatesPackage;
    /**
     * These are set by subclass constructors: the child node a site must have before a data source
     * is created, and the Spring bean name fetched for each new data source.
     */
    protected String settingsNode;
    protected String dataSourcePrototypeBeanName;

    public void setOperatingMode(String operatingMode) {
        this.operatingMode = operatingMode;
    }

    public String getOperatingMode() {
        return operatingMode;
    }

    public C getClient(String siteIdentifier) {
        return mapClient.get(siteIdentifier);
    }

    public D getDataSource(String siteIdentifier) {
        return mapExternalDataSource.get(siteIdentifier);
    }

    public void setCookiesManagerFilter(CFWebFilter cookiesManagerFilter) {
        this.cookiesManagerFilter = cookiesManagerFilter;
    }

    /**
     * Create a mount point node for the current provider.
     * @param siteNode Site node.
     * @throws javax.jcr.RepositoryException
     */
    public void createMountPoint(JCRSiteNode siteNode) throws RepositoryException {
        // For example, key cf-pay gives the node cf-pay-mount. When that node already exists,
        // nothing is added or saved, so repeated calls leave the site unchanged.
        String mountPointName = getKey() + "-mount";

        if (!siteNode.hasNode(mountPointName)) {
            JCRNodeWrapper mountPoint = siteNode.addNode(mountPointName, getNodeTypeName());
            // The node is marked mounted, and the session is saved within this call, so the new
            // mount point is persisted before the method returns.
            mountPoint.setProperty("mountStatus", JCRMountPointNode.MountStatus.mounted.name());
            siteNode.getSession().save();
        }
    }

    /**
     * Delete a mount point node for the current provider.
     * @param siteNode
     * @throws RepositoryException
     */
    public void deleteMountPoint(JCRSiteNode siteNode) throws RepositoryException {
        // Uses the same key-derived name as createMountPoint. When the node is absent, nothing is
        // removed or saved.
        String mountPointName = getKey() + "-mount";
        if (siteNode.hasNode(mountPointName)) {
            siteNode.getNode(mountPointName).remove();
            siteNode.getSession().save();
        }
    }

    /**
     * The license check comes first, so no client, data source or provider is set up when the
     * commerce feature is not allowed.
     */
    public JCRStoreProvider mountProvider(JCRNodeWrapper mountPoint) throws RepositoryException {

        if (!LicenseCheckerService.Stub.isAllowed("org.jahia.eCommerce")) {
            throw new RepositoryException(Messages.get("resources.commerce-factory","jcf.license.error",Locale.ENGLISH));
        }
        JCRSiteNode site = mountPoint.getResolveSite();

        // This is null when the site lacks the settings node. The provider is then still
        // configured and returned, but it is not started.
        AbstractExternalDataSource root = createExternalDataSource(mountPoint.getPath(), site);

        ExternalContentStoreProvider provider = (ExternalContentStoreProvider) SpringContextSingleton.getBean("ExternalStoreProviderPrototype");

        // The provider is keyed by the real node's identifier and given the mount point's path,
        // tying it to this one mount point.
        provider.setKey(mountPoint.getRealNode().getIdentifier());
        provider.setMountPoint(mountPoint.getPath());

        provider.setDataSource(root);

        provider.setDynamicallyMounted(true);

        provider.setLockSupport(false);

        // Overridable items start empty, and subclasses may add patterns through
        // initOverridableItems. Every type is extendable through nt:base.
        provider.setOverridableItems(new ArrayList<String>());
        initOverridableItems(provider.getOverridableItems());

        provider.setExtendableTypes(new ArrayList<String>());
        provider.getExtendableTypes().add("nt:base");

        // Each protected property declared by this module's node types is listed as type name, a
        // dot, then property name. For example, type t with protected property p gives "t.p".
        List<String> nonOverridableItems = new ArrayList<String>();

        NodeTypeRegistry.JahiaNodeTypeIterator nodeTypes = NodeTypeRegistry.getInstance().getNodeTypes(getModuleId());
        while (nodeTypes.hasNext()) {
            ExtendedNodeType nodeType = (ExtendedNodeType) nodeTypes.nextNodeType();
            for (ExtendedPropertyDefinition propDef : nodeType.getDeclaredPropertyDefinitions()) {
                if (propDef.isProtected()) {
                    nonOverridableItems.add(nodeType.getName()+"."+propDef.getName());
                }
            }
        }
        provider.setNonOverridableItems(nonOverridableItems);

        provider.setSessionFactory(JCRSessionFactory.getInstance());

        if (root != null) {
            try {
                // A start failure is rewrapped as a RepositoryException, so callers see the same
                // exception type as the other failures in this method.
                provider.start();
            } catch (JahiaInitializationException e) {
                throw new RepositoryException(e);
            }
        }

        return provider;
    }

    /**
     * Only the cached client and data source are dropped. The mount-point node and any cookie info
     * registered for the client stay in place.
     */
    public void unmountProvider(String siteIdentifier) {
        mapClient.remove(siteIdentifier);
        mapExternalDataSource.remove(siteIdentifier);
    }

    /**
     * Reuses the site's cached client and data source, or creates them, but re-runs init on both
     * on every call, so current site settings are applied. Cookie info is removed before
     * client.init and added after it, so the entry registered reflects the tracking name and
     * cookie domain that hold after init.
     */
    @SuppressWarnings("unchecked")
    protected D createExternalDataSource(String mountPointPath, JCRSiteNode site) throws RepositoryException {
        //Test if the corresponding setting mode exist, else return null
        if(site.hasNode(settingsNode)) {
            String siteIdentifier = site.getIdentifier();
            C client = mapClient.get(siteIdentifier);
            if (client==null) {
                client = createClient();
                mapClient.put(siteIdentifier, client);
            }
            //Remove the old cookie info
            cookiesManagerFilter.removeCookieInfo(client.getTrackingName(), client.getDomainCookie());
            //Init the settings
            client.init(site, operatingMode);
            //Add the new cookie info
            cookiesManagerFilter.addCookieInfo(client.getTrackingName(), client.getDomainCookie());
            //Ad the dataSource
            D dataSource = mapExternalDataSource.get(siteIdentifier);
            if (dataSource == null) {
                // A new data source is fetched from the configured bean and bound to this site's
                // client only once. Later mounts reuse it and only call init again.
                dataSource = (D) applicationContext.getBean(dataSourcePrototypeBeanName);
                dataSource.setClient(client);
                mapExternalDataSource.put(siteIdentifier, dataSource);
            }
            dataSource.init(this, mountPointPath, site);
            return dataSource;
        }
        return null;
    }

    /**
     * This hook adds no items by default. StoreProviderFactory overrides it with its own patterns.
     */
    protected void initOverridableItems(List<String> overridableItems) {
    }

    /**
     * This is the prefix for the mount-point node name. For example, cf-store gives
     * cf-store-mount.
     */
    abstract protected String getKey();

    /**
     * Requires setJahiaModule to have been called. The id selects which node types feed the
     * non-overridable list.
     */
    protected String getModuleId() {
        return jahiaTemplatesPackage.getId();
    }

    @Override
    public void setJahiaModule(JahiaTemplatesPackage jahiaTemplatesPackage) {
        this.jahiaTemplatesPackage = jahiaTemplatesPackage;
    }

    /**
     * Called once per site, on the first mount that finds the settings node.
     */
    abstract protected C createClient();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
