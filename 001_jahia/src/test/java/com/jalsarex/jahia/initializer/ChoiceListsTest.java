/*
 * Checks the module's choice list initializers, each looked up by key in ModuleRegistry and called
 * with the property definition of a given node type. values() returns the raw ChoiceListValue
 * list, and list() flattens it into a string for the assertions. The store-backed lists come from
 * the mounted store through the context node's site. The type lists are fixed options whose
 * properties carry addMixin or removeMixin entries.
 */
package com.jalsarex.jahia.initializer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.PropertyType;

import com.jalsarex.jahia.factory.MountedSite;
import org.jahia.services.content.nodetypes.NodeTypeRegistry;
import org.jahia.services.content.nodetypes.initializers.ChoiceListValue;
import org.jahia.services.templates.ModuleRegistry;
import org.junit.Test;

public class ChoiceListsTest {

    @Test
    public void storeChoiceListsFromTheMountedStore() throws Exception {
        // The initializers find the site through the contextNode entry, which here is the home
        // page of the mounted site.
        Map<String, Object> page = Collections.<String, Object>singletonMap("contextNode", MountedSite.session().getNode(MountedSite.SITE + "/home"));
        assertEquals("[clothes, clothes->shirts, clothes->shoes, events]", list("cfCategories", "storemix:categorySelection", "store:filterByCategory", null, page));
        assertEquals("[Acme, Nordic Wear, Atelier]", list("cfBrands", "storemix:brandSelection", "store:filterByBrand", null, page));
        assertEquals("[summer, bestseller, outdoor]", list("cfTags", "storemix:tagSelection", "store:filterByTagName", null, page));
        assertEquals("[Welcome offer, Summer sale, Five off]", list("cfPromotions", "storemix:promotionSelection", "store:filterByPromotions", null, page));
        // Store lists hold weak references: Acme's value is the identifier of its brand node under
        // cf-store, and because that value is not a STRING, list() shows only the display name.
        ChoiceListValue acme = values("cfBrands", "storemix:brandSelection", "store:filterByBrand", null, page).get(0);
        assertEquals(PropertyType.WEAKREFERENCE, acme.getValue().getType());
        assertEquals(MountedSite.session().getNode(MountedSite.SITE + "/cf-store/brands/Acme").getIdentifier(), acme.getValue().getString());
        // A context node outside any site, or no context node at all, yields an empty list.
        Map<String, Object> noSite = Collections.<String, Object>singletonMap("contextNode", MountedSite.session().getNode("/sites"));
        assertEquals("[]", list("cfBrands", "storemix:brandSelection", "store:filterByBrand", null, noSite));
        assertEquals("[]", list("cfCategories", "storemix:categorySelection", "store:filterByCategory", null, Collections.<String, Object>emptyMap()));
    }

    @Test
    public void typeListsAndCreationDateMin() throws Exception {
        MountedSite.start();
        Map<String, Object> none = Collections.emptyMap();
        // Each entry reads as displayName=value{properties}, where an empty {} means the option
        // carries no properties.
        assertEquals("[Brand of the current page=mainResourceBrand{}, Chosen brand=selectBrand{addMixin=storemix:brandSelection}]",
                list("cfBrandType", "storemix:brandTypeField", "brandType", null, none));
        assertEquals("[Category of the current page=mainResourceCategory{}, Ancestor of the current page category=mainResourceCategoryAncestor"
                + "{addMixin=storemix:categoryAncestor}, Chosen category=selectCategory{addMixin=storemix:categorySelection}]",
                list("cfCategoryType", "storemix:categoryTypeField", "categoryType", null, none));
        assertEquals("[Tag of the current page=mainResourceTag{}, Chosen tag=selectTag{addMixin=storemix:tagSelection}]",
                list("cfTagType", "storemix:tagTypeField", "tagType", null, none));
        assertEquals("[Promotion of the current page=mainResourcePromotion{}, Chosen promotion=selectPromotion{addMixin=storemix:promotionSelection},"
                + " All promotions=allPromotion{}]", list("cfPromotionType", "storemix:promotionTypeField", "promotionType", null, none));
        // fixe and calculate are the two minimum-creation-date mixins: none and fromSiteSettings
        // remove both, while calculate and fixe each add their own mixin and remove the other.
        String fixe = "storemix:productsListFixeCreateDateMin";
        String calculate = "storemix:productsListCalculateCreateDateMin";
        String both = "{removeMixin=" + fixe + "," + calculate + "}";
        String last = "calculate=calculate{addMixin=" + calculate + ", removeMixin=" + fixe + "}, fixe=fixe{addMixin=" + fixe + ", removeMixin=" + calculate + "}]";
        assertEquals("[none=none" + both + ", fromSiteSettings=fromSiteSettings" + both + ", " + last,
                list("cfCreationDateMin", "store:storeSettings", "store:creationDateMinChoose", null, none));
        // With the param siteSettings, the first two options are left out and only calculate and
        // fixe remain.
        assertEquals("[" + last, list("cfCreationDateMin", "store:storeSettings", "store:creationDateMinChoose", "siteSettings", none));
    }

    /**
     * The initializer starts from an empty list, so the result holds only the values it adds.
     */
    private static List<ChoiceListValue> values(String key, String type, String property, String param, Map<String, Object> context) throws Exception {
        return ModuleRegistry.getChoiceListInitializer(key).getChoiceListValues(
                NodeTypeRegistry.getInstance().getNodeType(type).getPropertyDefinition(property), param, new ArrayList<ChoiceListValue>(), Locale.ENGLISH, context);
    }

    /**
     * Formats each value as its display name; for a STRING value it adds =value followed by the
     * properties sorted by key through a TreeMap.
     */
    private static String list(String key, String type, String property, String param, Map<String, Object> context) throws Exception {
        List<String> l = new ArrayList<String>();
        for (ChoiceListValue v : values(key, type, property, param, context)) {
            // A null properties map is replaced by an empty one so the TreeMap copy does not fail.
            l.add(v.getDisplayName() + (v.getValue().getType() == PropertyType.STRING ? "=" + v.getValue().getString() + new java.util.TreeMap<String, Object>(
                    v.getProperties() == null ? Collections.<String, Object>emptyMap() : v.getProperties()) : ""));
        }
        // Removes "=null" left by a null string value or property value, so that name=null{} reads
        // as name{}.
        return l.toString().replace("=null", "");
    }
}
