package com.jalsarex.jahia.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.NodeIterator;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.junit.Test;

public class MountPointsTest {

    @Test
    public void mountPointsCreatedAndMountedContentReadable() throws Exception {
        JCRSiteNode site = MountedSite.site();
        StoreProviderFactory.getInstance().createMountPoint(site);
        assertEquals(Arrays.asList("home", "store-settings", "pay-settings", "cf-store-mount", "cf-pay-mount", "cf-store", "cf-pay"),
                names(site));
        assertEquals("store:mountPoint", site.getNode("cf-store-mount").getPrimaryNodeTypeName());
        assertEquals("pay:mountPoint", site.getNode("cf-pay-mount").getPrimaryNodeTypeName());

        JCRNodeWrapper store = MountedSite.session().getNode(MountedSite.SITE + "/cf-store");
        assertEquals("store:rootContent", store.getPrimaryNodeTypeName());
        assertEquals(Arrays.asList("brands", "categories", "countries", "currencies", "products", "tags", "promotions"), names(store));
        assertTrue(names(store.getNode("brands")).contains("Acme"));
        assertEquals("pay:rootContent", MountedSite.session().getNode(MountedSite.SITE + "/cf-pay").getPrimaryNodeTypeName());
    }

    private static List<String> names(JCRNodeWrapper node) throws Exception {
        List<String> names = new ArrayList<String>();
        for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
            names.add(it.nextNode().getName());
        }
        return names;
    }
}
