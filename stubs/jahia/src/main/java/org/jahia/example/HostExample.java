// The host's part, a stand-in: starts the host and module contexts, creates a site with its shop settings and mounts cf-store and cf-pay.
package org.jahia.example;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.jahia.data.templates.JahiaTemplatesPackage;
import org.jahia.modules.marketingfactory.admin.ContextServerSettings;
import org.jahia.modules.marketingfactory.admin.ContextServerSettingsService;
import org.jahia.registries.ServicesRegistry;
import org.jahia.services.SpringContextSingleton;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.ProviderFactory;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.content.nodetypes.NodeTypeRegistry;
import org.jahia.services.templates.ModuleRegistry;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.Resource;

public class HostExample {

    public static final String COMMERCE_FACTORY = "commerce-factory";
    public static final String MARKETING_PLUGIN = "ecommerce-marketingfactory-plugin";

    private static ConfigurableApplicationContext host;
    private static final Map<String, ConfigurableApplicationContext> MODULES = new ConcurrentHashMap<String, ConfigurableApplicationContext>();

    public static void main(String[] args) throws Exception {
        String serverUrl = args.length > 0 ? args[0] : "http://localhost:8090";
        ConfigurableApplicationContext module = startModule(COMMERCE_FACTORY);
        startModule(MARKETING_PLUGIN);
        JCRSiteNode site = createSite("shop", serverUrl);
        for (String name : new String[] {"StoreProviderFactory", "PayProviderFactory"}) {
            ProviderFactory factory = (ProviderFactory) module.getBean(name);
            try {
                factory.mountProvider(createMountPoint(factory, site));
                System.out.println(name + ".mountProvider: mounted");
            } catch (RepositoryException e) {
                System.out.println(name + ".mountProvider: " + e.getMessage());
            }
        }
        for (ConfigurableApplicationContext context : MODULES.values()) {
            context.close();
        }
        host.close();
    }

    /** The host context with the host beans the modules refer to; started once per JVM. */
    public static synchronized ConfigurableApplicationContext startHost() {
        if (host == null) {
            host = new GenericXmlApplicationContext("classpath:org/jahia/example/host-context.xml");
        }
        return host;
    }

    /** Loads the module's META-INF/*.cnd and META-INF/spring/*.xml (where its "<moduleId>.xml" is) as a child of the host; once per JVM. */
    public static synchronized ConfigurableApplicationContext startModule(String moduleId) {
        ConfigurableApplicationContext module = MODULES.get(moduleId);
        if (module == null) {
            URL xml = HostExample.class.getClassLoader().getResource("META-INF/spring/" + moduleId + ".xml");
            if (xml == null) {
                throw new IllegalStateException("Module " + moduleId + " is not on the classpath");
            }
            // Each module is registered here with the fixed version 1.0.0, whereas Jahia takes a
            // module's version from its deployed bundle.
            JahiaTemplatesPackage templatePackage = new JahiaTemplatesPackage(moduleId, "1.0.0");
            ServicesRegistry.getInstance().getJahiaTemplateManagerService().registerTemplatePackage(templatePackage);
            GenericXmlApplicationContext context = new GenericXmlApplicationContext();
            context.setId(moduleId);
            context.setParent(startHost());
            context.getBeanFactory().addBeanPostProcessor(new ModuleRegistry(templatePackage));
            String location = xml.toString();
            context.load(location.substring(0, location.lastIndexOf('/') + 1) + "*.xml");
            String root = location.substring(0, location.lastIndexOf("META-INF/spring/"));
            try {
                for (Resource cnd : context.getResources(root + "META-INF/*.cnd")) {
                    Reader reader = new InputStreamReader(cnd.getInputStream(), StandardCharsets.UTF_8);
                    try {
                        NodeTypeRegistry.getInstance().addDefinitionsFile(reader, moduleId, templatePackage);
                    } finally {
                        reader.close();
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the node types of " + moduleId, e);
            }
            context.refresh();
            SpringContextSingleton.getInstance().addModuleContext(context);
            module = context;
            MODULES.put(moduleId, module);
        }
        return module;
    }

    /** Creates /sites/{siteKey} (language en) in both workspaces, replacing an older one; returns it from a live session. */
    public static JCRSiteNode createSite(String siteKey, String serverUrl) throws RepositoryException {
        for (String workspace : new String[] {"default", "live"}) {
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession(workspace, Locale.ENGLISH);
            JCRNodeWrapper sites = session.getRootNode().hasNode("sites") ? session.getNode("/sites")
                    : session.getRootNode().addNode("sites", "jnt:virtualsitesFolder");
            if (sites.hasNode(siteKey)) {
                sites.getNode(siteKey).remove();
            }
            JCRNodeWrapper site = sites.addNode(siteKey, "jnt:virtualsite");
            site.setProperty("j:title", siteKey);
            site.setProperty("j:languages", new String[] {"en"});
            site.setProperty("j:defaultLanguage", "en");
            site.setProperty("j:installedModules", new String[] {COMMERCE_FACTORY, MARKETING_PLUGIN});
            site.addNode("home", "jnt:page").setProperty("j:isHomePage", true);
            JCRNodeWrapper store = site.addNode("store-settings", "store:storeSettings");
            store.setProperty("store:baseUrl", serverUrl);
            store.setProperty("store:storeCode", "demo");
            store.setProperty("store:trackingName", "cf-tracking");
            store.setProperty("store:countryCode", "FR");
            store.setProperty("store:currencyCode", "EUR");
            store.setProperty("store:onlyXLeftThreshold", 5L);
            JCRNodeWrapper pay = site.addNode("pay-settings", "pay:paySettings");
            pay.setProperty("pay:baseUrl", serverUrl);
            pay.setProperty("pay:merchantId", "M-DEMO");
            pay.setProperty("pay:secretKey", "demo-secret");
            pay.setProperty("pay:cookieSessionName", "cf-pay-session");
            pay.setProperty("pay:billPageFormat", "A4");
            pay.setProperty("fromEmail", "shop@localhost");
            pay.setProperty("fromName", "Shop");
            session.save();
        }
        ContextServerSettingsService contextServer = (ContextServerSettingsService) SpringContextSingleton.getBean("ContextServerSettingsService");
        if (contextServer != null) {
            contextServer.setSettings(siteKey, new ContextServerSettings(serverUrl + "/context-server", siteKey, siteKey + "-key"));
        }
        return (JCRSiteNode) JCRSessionFactory.getInstance().getCurrentUserSession("live", Locale.ENGLISH).getNode("/sites/" + siteKey);
    }

    /** Calls the factory's createMountPoint(site) and returns the site's mount point node of the factory's type. */
    public static JCRNodeWrapper createMountPoint(ProviderFactory factory, JCRSiteNode site) throws Exception {
        factory.getClass().getMethod("createMountPoint", JCRSiteNode.class).invoke(factory, site);
        for (NodeIterator it = site.getNodes(); it.hasNext(); ) {
            JCRNodeWrapper node = (JCRNodeWrapper) it.nextNode();
            if (node.getPrimaryNodeTypeName().equals(factory.getNodeTypeName())) {
                return node;
            }
        }
        throw new RepositoryException("No mount point of type " + factory.getNodeTypeName() + " in " + site.getPath());
    }
}
