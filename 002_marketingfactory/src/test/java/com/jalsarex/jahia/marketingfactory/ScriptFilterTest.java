package com.jalsarex.jahia.marketingfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.factory.AbstractProviderFactory;
import com.jalsarex.jahia.factory.PayProviderFactory;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.filter.web.CFWebFilter;
import com.jalsarex.stubs.server.CommerceServer;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jahia.example.HostExample;
import org.jahia.modules.external.ExternalContentStoreProvider;
import org.jahia.modules.external.ExternalDataSource;
import org.jahia.services.SpringContextSingleton;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.content.JCRStoreProvider;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.RenderChain;
import org.jahia.services.templates.ModuleRegistry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** J45: the page-interest script added to category and brand pages of a shop with marketing-factory-core. */
public class ScriptFilterTest {

    private static final String PAGE = "<html><head><title>Shop</title></head></html>";
    private static final String SCRIPT = "<jahia:resource type=\"inlinejavascript\" key=\"cfLoadEvent\" path=\"";
    private static final List<JCRStoreProvider> providers = new ArrayList<JCRStoreProvider>();
    private static JCRSiteNode site;

    /** The shop site with marketing-factory-core, its store and pay mounted as mountProvider mounts them after its licence check. */
    @BeforeClass
    public static void shop() throws Exception {
        String url = "http://localhost:" + CommerceServer.port(CommerceServer.start(0));
        HostExample.startModule(HostExample.COMMERCE_FACTORY);
        HostExample.startModule(HostExample.MARKETING_PLUGIN);
        site = HostExample.createSite("shop", url);
        site.setProperty("j:installedModules", new String[] {HostExample.COMMERCE_FACTORY, HostExample.MARKETING_PLUGIN, "marketing-factory-core"});
        site.getSession().save();
        Method dataSource = AbstractProviderFactory.class.getDeclaredMethod("createExternalDataSource", String.class, JCRSiteNode.class);
        dataSource.setAccessible(true);
        for (AbstractProviderFactory<?, ?> factory : new AbstractProviderFactory<?, ?>[] {StoreProviderFactory.getInstance(), PayProviderFactory.getInstance()}) {
            JCRNodeWrapper mountPoint = HostExample.createMountPoint(factory, site);
            ExternalContentStoreProvider provider = (ExternalContentStoreProvider) SpringContextSingleton.getBean("ExternalStoreProviderPrototype");
            provider.setKey(mountPoint.getRealNode().getIdentifier());
            provider.setMountPoint(mountPoint.getPath());
            provider.setDataSource((ExternalDataSource) dataSource.invoke(factory, mountPoint.getPath(), site));
            provider.setSessionFactory(JCRSessionFactory.getInstance());
            provider.start();
            providers.add(provider);
        }
    }

    @AfterClass
    public static void unmount() {
        for (JCRStoreProvider provider : providers) {
            provider.stop();
        }
    }

    /** A live page rendered through every module's render filters inside commerce-factory's servlet filter. */
    private static String render(String path) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/cms/render/live/en" + path + ".html");
        request.setRequestedSessionId(request.getSession().getId());
        final RenderContext rc = new RenderContext(request, new MockHttpServletResponse());
        rc.setSite(site);
        rc.setMainResource(new Resource(site.getSession().getNode(path), "html", null, Locale.ENGLISH));
        final String[] out = new String[1];
        HostExample.startModule(HostExample.COMMERCE_FACTORY).getBean(CFWebFilter.class).doFilter(request, rc.getResponse(), (req, resp) -> {
            try {
                out[0] = new RenderChain(ModuleRegistry.getRenderFilters()).doFilter(rc, rc.getMainResource(), PAGE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return out[0];
    }

    private static String script(String out) throws Exception {
        assertTrue(out, out.contains(SCRIPT));
        return URLDecoder.decode(out.substring(out.indexOf(SCRIPT) + SCRIPT.length(), out.lastIndexOf("\" />")), "UTF-8");
    }

    @Test
    public void interestsScriptOnCategoryAndBrandPages() throws Exception {
        String category = script(render(site.getPath() + "/cf-store/categories/clothes/shirts"));
        assertTrue(category, category.contains("interests['clothes']=1\n") && category.contains("interests['shirts']=2\n"));
        assertEquals(2, category.split("interests\\[").length - 1);
        assertTrue(script(render(site.getPath() + "/cf-store/categories/events")).contains("interests['events']=1\n"));
        String brand = script(render(site.getPath() + "/cf-store/brands/Nordic Wear"));
        assertTrue(brand, brand.startsWith("<script type=\"text/javascript\">") && brand.contains("interests['Nordic Wear']=1\n"));

        // other pages, and sites without marketing-factory-core, are left as they are
        String product = render(site.getPath() + "/cf-store/products/101");
        assertTrue(product, !product.contains(SCRIPT) && product.startsWith("<html>"));
        site.setProperty("j:installedModules", new String[] {HostExample.COMMERCE_FACTORY, HostExample.MARKETING_PLUGIN});
        try {
            assertTrue(!render(site.getPath() + "/cf-store/brands/Acme").contains(SCRIPT));
        } finally {
            site.setProperty("j:installedModules", new String[] {HostExample.COMMERCE_FACTORY, HostExample.MARKETING_PLUGIN, "marketing-factory-core"});
        }
    }
}
