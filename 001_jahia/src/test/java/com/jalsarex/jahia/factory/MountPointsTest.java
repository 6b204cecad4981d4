/*
 * Checks how the store and pay provider factories create, mount and remove mount points, and how
 * they keep a client and a data source for each site. Besides the shared shop site from
 * MountedSite, tests create more sites with HostExample, mount them with MountedSite.mount, and
 * then stop or delete them to show that per-site state lasts only until unmount. It also checks
 * that a client call whose request cannot be built fails as "unknown", and which node types the
 * registered mount point listeners declare.
 */
package com.jalsarex.jahia.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jalsarex.jahia.client.product.ProductClient;
import com.jalsarex.jahia.client.product.exception.UpdateCommentException;
import com.jalsarex.jahia.client.product.model.UpdateCommentModel;
import com.jalsarex.jahia.cookie.CookieInfo;
import com.jalsarex.jahia.datasource.StoreContentTest;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.filter.web.CFWebFilter;
import org.jahia.example.HostExample;
import org.jahia.modules.external.ExternalContentStoreProvider;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.MountPointListener;
import org.jahia.services.templates.ModuleRegistry;
import org.springframework.test.util.ReflectionTestUtils;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.junit.Test;

public class MountPointsTest {

    @Test
    public void mountPointsCreatedAndMountedContentReadable() throws Exception {
        JCRSiteNode site = MountedSite.site();
        // createMountPoint runs on a site that is already mounted, and the site still lists each
        // mount node and each mounted root once.
        StoreProviderFactory.getInstance().createMountPoint(site);
        assertEquals("[home, store-settings, pay-settings, cf-store-mount, cf-pay-mount, cf-store, cf-pay]", names(site));
        assertEquals("store:mountPoint", site.getNode("cf-store-mount").getPrimaryNodeTypeName());
        assertEquals("pay:mountPoint", site.getNode("cf-pay-mount").getPrimaryNodeTypeName());

        JCRNodeWrapper store = MountedSite.session().getNode(MountedSite.SITE + "/cf-store");
        assertEquals("store:rootContent", store.getPrimaryNodeTypeName());
        // The mounted store root lists its fixed sections, with brands read from the commerce
        // server.
        assertEquals("[brands, categories, countries, currencies, products, tags, promotions]", names(store));
        assertTrue(names(store.getNode("brands")).contains("Acme"));
        assertEquals("pay:rootContent", MountedSite.session().getNode(MountedSite.SITE + "/cf-pay").getPrimaryNodeTypeName());
    }

    @Test
    public void perSiteClientsAndDataSourcesUntilUnmount() throws Exception {
        String url = MountedSite.serverUrl();
        String shop = MountedSite.site().getIdentifier();
        // The second site points at the same commerce server as the shop.
        JCRSiteNode other = HostExample.createSite("other", url);
        StoreProviderFactory store = StoreProviderFactory.getInstance();
        PayProviderFactory pay = PayProviderFactory.getInstance();
        ExternalContentStoreProvider provider = MountedSite.mount(store, HostExample.createMountPoint(store, other));
        StoreDataSource ds = store.getDataSource(other.getIdentifier());
        // Each site gets its own data source; the provider holds that same instance, and the
        // factory's client for the site is the one the data source uses.
        assertNotSame(store.getDataSource(shop), ds);
        assertSame(ds, provider.getDataSource());
        assertSame(store.getClient(other.getIdentifier()), ds.getClient());
        assertEquals("demo", ds.getClient().getStoreCode());
        // getMountPoint is the mounted content path, cf-store, not the mount point node.
        assertEquals(other.getPath() + "/cf-store", ds.getMountPoint());
        // The web filter keeps a tracking cookie and a pay session cookie, both built from the
        // server URL.
        assertEquals(Arrays.asList(new CookieInfo("cf-tracking", url), new CookieInfo("cf-pay-session", url)),
                ReflectionTestUtils.getField(MountedSite.module().getBean(CFWebFilter.class), "cookiesInfo"));
        // Stopping the provider drops the second site's data source and client, while the shop
        // keeps its own.
        provider.stop();
        assertNull(store.getDataSource(other.getIdentifier()));
        assertNull(store.getClient(other.getIdentifier()));
        assertNotNull(store.getDataSource(shop));

        // With pay-settings removed, the pay factory builds neither a data source nor a client for
        // the site.
        other.getNode("pay-settings").remove();
        other.getSession().save();
        JCRNodeWrapper payMount = HostExample.createMountPoint(pay, other);
        assertNull(pay.createExternalDataSource(payMount.getPath(), other));
        assertNull(pay.getClient(other.getIdentifier()));
        store.deleteMountPoint(other);
        pay.deleteMountPoint(other);
        // Deleting both mount points leaves only the site's home and store-settings.
        assertEquals("[home, store-settings]", names(other));
    }

    @Test
    public void clientCallThatCannotBeBuiltFailsAsUnknown() throws Exception {
        JCRSiteNode other = HostExample.createSite("spaced", MountedSite.serverUrl());
        // A store code with a space in it, so the request for the call below cannot be built.
        other.getNode("store-settings").setProperty("store:storeCode", "de mo");
        other.getSession().save();
        StoreProviderFactory store = StoreProviderFactory.getInstance();
        MountedSite.mount(store, HostExample.createMountPoint(store, other));
        try {
            ProductClient.updateComment(store.getClient(other.getIdentifier()), "101", "c101-1", new UpdateCommentModel(1, "a", "b"));
            fail();
        } catch (UpdateCommentException e) {
            // The failure comes back as an UpdateCommentException whose message is "unknown".
            assertEquals("unknown", e.getMessage());
        }
    }

    @Test
    public void mountPointListenersNameTheirTypes() throws Exception {
        // Makes sure the module has started, so that its listeners are registered.
        MountedSite.start();
        List<String> types = new ArrayList<String>();
        for (MountPointListener listener : ModuleRegistry.getMountPointListeners()) {
            types.addAll(Arrays.asList(listener.getNodeTypes()));
            // No listener is bound to a path; each one is selected by node type.
            assertNull(listener.getPath());
        }
        // Exactly these two types, store before pay.
        assertEquals(Arrays.asList("store:mountPoint", "pay:mountPoint"), types);
    }

    private static String names(JCRNodeWrapper node) throws Exception {
        return StoreContentTest.names(node.getPath());
    }
}
