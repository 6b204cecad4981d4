/*
 * Starts the commerce and marketing modules in the example host and checks that every concrete
 * bean of each context can be created. It then checks that the commerce module's store and pay
 * provider factories are the objects the static accessor and the registry hand out. Both factories
 * must refuse to mount a provider for a new site without a licence, giving the English text of the
 * module's own bundle key. After each refusal no client is kept for the site, and the session
 * factory holds no mount point.
 */
package com.jalsarex.jahia.marketingfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalsarex.jahia.factory.AbstractProviderFactory;
import com.jalsarex.jahia.factory.StoreProviderFactory;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.jcr.RepositoryException;

import org.jahia.example.HostExample;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.content.ProviderFactory;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.templates.ModuleRegistry;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class HostStartTest {

    @Test
    public void modulesStartWithEveryBeanAndMountsAreRefusedByTheLicence() throws Exception {
        for (String moduleId : new String[] {HostExample.COMMERCE_FACTORY, HostExample.MARKETING_PLUGIN}) {
            ConfigurableApplicationContext module = HostExample.startModule(moduleId);
            assertTrue(module.isActive());
            for (String name : module.getBeanDefinitionNames()) {
                // Abstract definitions are only templates for child beans and getBean on one
                // throws, so they are skipped.
                if (!module.getBeanFactory().getBeanDefinition(name).isAbstract()) {
                    assertNotNull(name, module.getBean(name));
                }
            }
        }
        // This context is the one whose beans are compared with the static instance and the
        // registry lookup just below.
        ConfigurableApplicationContext module = HostExample.startModule(HostExample.COMMERCE_FACTORY);
        assertSame(StoreProviderFactory.getInstance(), module.getBean("StoreProviderFactory"));
        // The same object must come back from the registry for the pay mount-point type as from
        // the module context.
        assertSame(module.getBean("PayProviderFactory"), ModuleRegistry.getProviderFactory("pay:mountPoint"));

        JCRSiteNode site = HostExample.createSite("shop", "http://localhost:8090");
        // Read from the module's English bundle so the assertion follows the message text rather
        // than a copy of it.
        String refusal = ResourceBundle.getBundle("resources.commerce-factory", Locale.ENGLISH).getString("jcf.license.error");
        for (String name : new String[] {"StoreProviderFactory", "PayProviderFactory"}) {
            ProviderFactory factory = (ProviderFactory) module.getBean(name);
            try {
                factory.mountProvider(HostExample.createMountPoint(factory, site));
                fail(name + " mounted without a licence");
            } catch (RepositoryException e) {
                assertEquals(refusal, e.getMessage());
            }
            // A refused mount must not leave a client cached under the site's identifier.
            assertNull(((AbstractProviderFactory<?, ?>) factory).getClient(site.getIdentifier()));
        }
        // Neither refusal may register a mount point with the session factory.
        assertTrue(JCRSessionFactory.getInstance().getMountPoints().isEmpty());
    }
}
