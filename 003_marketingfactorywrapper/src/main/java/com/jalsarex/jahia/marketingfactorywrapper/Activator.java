/*
 * On start, the bundle looks in its own root for an embedded plugin jar and either installs it or
 * updates an already installed bundle with the plugin's symbolic name. Whenever an install or
 * update happens, it asks the framework to refresh the core bundles so their wiring is recomputed.
 * Stop does nothing.
 */
package com.jalsarex.jahia.marketingfactorywrapper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.wiring.FrameworkWiring;

public class Activator implements BundleActivator {
    public final static String MARKETING_FACTORY_PLUGIN = "ecommerce-marketingfactory-plugin";
    public final static String MARKETING_FACTORY_CORE = "marketing-factory-core";

    public void start(BundleContext context) throws Exception {
        boolean reloadRequired = deployFragment(context);
        if( reloadRequired ){
            refresh(context);
        }
    }

    private void refresh(BundleContext context){
        List<Bundle> l = new ArrayList<>();
        // Bundle 0 is the OSGi system bundle, and adapting it to FrameworkWiring is how the
        // framework exposes bundle refresh.
        FrameworkWiring fw = context.getBundle(0).adapt(FrameworkWiring.class);
        for(Bundle bundle : context.getBundles()){
            if(bundle.getSymbolicName().equals(MARKETING_FACTORY_CORE)){
                l.add(bundle);
            }
        }
        fw.refreshBundles(l);
    }

    private boolean deployFragment(BundleContext context) throws BundleException, IOException {
        // The search is not recursive and findEntries returns null when nothing matches, so a null
        // check is needed, and only the first match is used.
        Enumeration<URL> urls = context.getBundle().findEntries("/", "ecommerce-marketingfactory-plugin*",false);
        if( urls != null && urls.hasMoreElements()){
            URL url = urls.nextElement();
            for(Bundle bundle : context.getBundles()){
                if(bundle.getSymbolicName().equals(MARKETING_FACTORY_PLUGIN)){
                    // only update the installed plugin when this wrapper bundle is newer
                    if( context.getBundle().getLastModified()>bundle.getLastModified() ){
                        bundle.update(url.openStream());
                        return true;
                    } else {
                        // An equal or older wrapper leaves the plugin as it is and triggers no
                        // refresh.
                        return false;
                    }
                }
            }
            // No plugin bundle is installed yet, so the entry's URL string becomes the new
            // bundle's location.
            context.installBundle(url.toString(), url.openStream());
            return true;
        }
        return false;
    }

    public void stop(BundleContext context) throws Exception {

    }
}
