/*
 * Renders shop pages of the mounted site through the render filters of every registered module and
 * inspects the inline script resource added to the output. The setup installs
 * marketing-factory-core on the site. Category pages must get one interest entry per path segment,
 * with a growing weight, and brand pages a single entry. Product pages, and sites without that
 * module, are left unchanged. Quotes in brand and category names are escaped inside the script.
 */
package com.jalsarex.jahia.marketingfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.factory.MountedSite;

import java.net.URLDecoder;

import org.jahia.example.HostExample;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.filter.RenderChain;
import org.jahia.services.templates.ModuleRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

/** J45: the page-interest script added to category and brand pages of a shop with marketing-factory-core. */
public class ScriptFilterTest {

    private static final String PAGE = "<html><head><title>Shop</title></head></html>";
    /**
     * Start of the resource tag up to its path attribute; the attribute's value is the URL-encoded
     * script.
     */
    private static final String SCRIPT = "<jahia:resource type=\"inlinejavascript\" key=\"cfLoadEvent\" path=\"";
    private static final String[] MODULES = {HostExample.COMMERCE_FACTORY, HostExample.MARKETING_PLUGIN, "marketing-factory-core"};

    /** The mounted shop, with marketing-factory-core. */
    @BeforeClass
    public static void shop() throws Exception {
        MountedSite.start();
        HostExample.startModule(HostExample.MARKETING_PLUGIN);
        // The script is only added when marketing-factory-core is in this list; the first test
        // removes it and puts it back.
        MountedSite.site().setProperty("j:installedModules", MODULES);
        MountedSite.session().save();
    }

    /** A live page rendered through every module's render filters inside commerce-factory's servlet filter. */
    private static String render(String path) throws Exception {
        final RenderContext rc = MountedSite.render(MountedSite.SITE + path);
        // PAGE is the body handed to the chain; the filters return it with the resource tag added,
        // or unchanged.
        return MountedSite.inRequest(rc, () -> new RenderChain(ModuleRegistry.getRenderFilters()).doFilter(rc, rc.getMainResource(), PAGE));
    }

    private static String script(String out) throws Exception {
        assertTrue(out, out.contains(SCRIPT));
        // Cuts from the end of SCRIPT to the last closing tag, which is the path attribute value,
        // and URL-decodes it; the check above fails with the whole output shown when the tag is
        // absent.
        return URLDecoder.decode(out.substring(out.indexOf(SCRIPT) + SCRIPT.length(), out.lastIndexOf("\" />")), "UTF-8");
    }

    @Test
    public void interestsScriptOnCategoryAndBrandPages() throws Exception {
        String category = script(render("/cf-store/categories/clothes/shirts"));
        // For clothes/shirts, clothes gets weight 1 and shirts weight 2, one step per level of the
        // category path.
        assertTrue(category, category.contains("interests['clothes']=1\n") && category.contains("interests['shirts']=2\n"));
        // split yields one more piece than there are matches, so subtracting one counts exactly
        // the two entries.
        assertEquals(2, category.split("interests\\[").length - 1);
        String brand = script(render("/cf-store/brands/Nordic Wear"));
        assertTrue(brand, brand.startsWith("<script type=\"text/javascript\">") && brand.contains("interests['Nordic Wear']=1\n"));

        // other pages, and sites without marketing-factory-core, are left as they are
        String product = render("/cf-store/products/101");
        assertTrue(product, !product.contains(SCRIPT) && product.startsWith("<html>"));
        // The finally block restores the full list so later renders still see
        // marketing-factory-core.
        MountedSite.site().setProperty("j:installedModules", new String[] {HostExample.COMMERCE_FACTORY, HostExample.MARKETING_PLUGIN});
        try {
            assertTrue(!render("/cf-store/brands/Acme").contains(SCRIPT));
        } finally {
            MountedSite.site().setProperty("j:installedModules", MODULES);
        }
    }

    /** A quote in a brand or category name stays inside its script string. */
    @Test
    public void interestNamesEscapedInScript() throws Exception {
        // Created outside cf-store, so the script depends on the node type rather than on the
        // shop's path.
        MountedSite.site().addNode("local", "nt:unstructured").addNode("O'Neill", "store:brand");
        MountedSite.site().addNode("local/kids", "nt:unstructured").addNode("Men's", "store:category");
        MountedSite.session().save();
        // The Java literal holds a backslash before the quote, so the name cannot end the
        // single-quoted script string.
        assertTrue(script(render("/local/O'Neill")).contains("interests['O\\'Neill']=1\n"));
        assertTrue(script(render("/local/kids/Men's")).contains("interests['Men\\'s']=1\n"));
    }
}
