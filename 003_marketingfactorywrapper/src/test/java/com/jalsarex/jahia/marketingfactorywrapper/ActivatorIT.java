/*
 * Runs an embedded Felix framework per test, with a fresh cache folder, and installs the built
 * wrapper bundle from the jar named by the wrapper.jar system property. Test bundles are empty
 * jars built in memory from a manifest alone, and a plugin is a fragment whose host is the core
 * bundle. Starting the wrapper must install the plugin when it is missing and refresh packages. A
 * plugin installed before the wrapper is updated to the wrapper's version, while one installed
 * after it is left as it is.
 */
package com.jalsarex.jahia.marketingfactorywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.Version;

public class ActivatorIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Felix felix;
    private BundleContext context;

    @Before
    public void startFelix() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder("cache").getPath());
        // The cache is wiped on first init so bundles from an earlier run do not reappear.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felix = new Felix(config);
        felix.start();
        context = felix.getBundleContext();
    }

    @After
    public void stopFelix() throws Exception {
        // Stopping is asynchronous; waiting up to 10 s keeps the next test's framework from
        // overlapping this one.
        felix.stop();
        felix.waitForStop(10000);
    }

    @Test
    public void installsPluginWhenAbsentAndRefreshesCore() throws Exception {
        Bundle core = install("marketing-factory-core", "1.0.0", null);
        core.start();
        CountDownLatch refreshed = new CountDownLatch(1);
        // Registered before the wrapper starts so a refresh fired during start is not missed.
        context.addFrameworkListener(e -> {
            if (e.getType() == FrameworkEvent.PACKAGES_REFRESHED) {
                refreshed.countDown();
            }
        });
        Bundle wrapper = installWrapper();
        wrapper.start();
        assertEquals(Bundle.ACTIVE, wrapper.getState());
        List<Bundle> plugins = plugins();
        assertEquals(1, plugins.size());
        assertEquals(wrapper.getVersion(), plugins.get(0).getVersion());
        assertTrue(refreshed.await(10, TimeUnit.SECONDS));
        // A fragment can never be started, so RESOLVED is the state expected for the plugin.
        assertEquals(Bundle.RESOLVED, plugins.get(0).getState());
        // The refresh must leave the core bundle running.
        assertEquals(Bundle.ACTIVE, core.getState());
    }

    @Test
    public void newerWrapperUpdatesPlugin() throws Exception {
        Bundle plugin = install(Activator.MARKETING_FACTORY_PLUGIN, "0.9.0", Activator.MARKETING_FACTORY_CORE);
        // The pause separates the two install times, which this test and the next order
        // differently: a plugin installed first is updated, one installed last is kept.
        Thread.sleep(50);
        Bundle wrapper = installWrapper();
        wrapper.start();
        assertEquals(1, plugins().size());
        assertEquals(wrapper.getVersion(), plugin.getVersion());
    }

    @Test
    public void olderWrapperLeavesPlugin() throws Exception {
        Bundle wrapper = installWrapper();
        Thread.sleep(50);
        Bundle plugin = install(Activator.MARKETING_FACTORY_PLUGIN, "0.9.0", Activator.MARKETING_FACTORY_CORE);
        wrapper.start();
        assertEquals(1, plugins().size());
        assertEquals(new Version("0.9.0"), plugin.getVersion());
    }

    private Bundle installWrapper() throws Exception {
        return context.installBundle(new File(System.getProperty("wrapper.jar")).toURI().toString());
    }

    private Bundle install(String name, String version, String host) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
        attributes.putValue(Constants.BUNDLE_VERSION, version);
        if (host != null) {
            // Fragment-Host makes the bundle a fragment attached to the named host bundle.
            attributes.putValue(Constants.FRAGMENT_HOST, host);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing at once writes a jar that holds only the manifest.
        new JarOutputStream(out, manifest).close();
        // name-version serves as the location, which must differ per bundle, since installing
        // twice at one location returns the bundle already there.
        return context.installBundle(name + "-" + version, new ByteArrayInputStream(out.toByteArray()));
    }

    private List<Bundle> plugins() {
        List<Bundle> plugins = new ArrayList<>();
        for (Bundle bundle : context.getBundles()) {
            // Matched by symbolic name so every copy is counted, and a second install instead of
            // an update shows up as two.
            if (Activator.MARKETING_FACTORY_PLUGIN.equals(bundle.getSymbolicName())) {
                plugins.add(bundle);
            }
        }
        return plugins;
    }
}
