/*
 * Runs the module's JSP tags without a JSP engine. visit() builds a render context for a page in a
 * given locale, puts it and its main resource on the request, wraps request and response in a
 * MockPageContext, and runs the body inside one MountedSite request after choosing FR and EUR.
 * run() calls setPageContext, doStartTag and doEndTag on a tag, and the tests read its results
 * back from the page or request attribute named by its var. Helper methods build carts and
 * committed transactions through the store and pay clients, list node names from tag results and
 * create facet blocks. One test reads the tag library descriptor and matches its tags and
 * functions against the Java classes.
 */
package com.jalsarex.jahia.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.action.SetClientSettingsAction;
import com.jalsarex.jahia.action.StoreVisit;
import com.jalsarex.jahia.client.backoffice.BackofficeClient;
import com.jalsarex.jahia.client.backoffice.model.SubmitReturnItemsModel;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.cmd.AddItemToCartCommand;
import com.jalsarex.jahia.client.cart.cmd.CommitPaymentRequest;
import com.jalsarex.jahia.client.product.ProductClient;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.Facet;
import com.jalsarex.jahia.model.FacetActiveList;
import com.jalsarex.jahia.model.FacetList;
import com.jalsarex.jahia.model.TypeFacetList;
import com.jalsarex.jahia.util.CFFunctions;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.stubs.server.Pay;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RangeIterator;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.servlet.jsp.tagext.Tag;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.query.QOMBuilder;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.taglibs.query.CompoundConstraintTag;
import org.jahia.taglibs.query.QOMBuildingTag;
import org.jahia.utils.Url;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPageContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** J46-J54: the module's tags run on a page context over a rendered request, against the stubs server. */
public class TagsTest {

    private static final String STORE = MountedSite.SITE + "/cf-store";
    private static final String ACME_AND_SUMMER = FacetList.TYPE_BRAND + "|||1|||Acme|||" + FacetList.TYPE_TAG + "|||summer|||summer";

    /**
     * Test code that receives the page context and returns a value for the assertions outside the
     * request.
     */
    interface Body<T> {
        T run(MockPageContext page) throws Exception;
    }

    /**
     * Runs body in one request of a fresh visitor on the page at path (country FR and currency EUR chosen as the
     * host's settings filter does), with a page context as the host gives tags: the render context under
     * "renderContext", the main resource as "currentResource".
     */
    static <T> T visit(String path, Locale locale, final Body<T> body) throws Exception {
        final RenderContext rc = MountedSite.render(path);
        // The main resource is rebuilt on the same node with the html template type and the
        // requested locale, so tags see the page language.
        rc.setMainResource(new Resource(rc.getMainResource().getNode(), "html", null, locale));
        rc.getRequest().setAttribute("renderContext", rc);
        rc.getRequest().setAttribute("currentResource", rc.getMainResource());
        final MockPageContext page = new MockPageContext(null, rc.getRequest(), rc.getResponse());
        return MountedSite.inRequest(rc, () -> {
            // The settings are applied inside the request, so they reach this visitor's session
            // before the body runs.
            SetClientSettingsAction.setSessionWithSettings(rc, "FR", "EUR");
            return body.run(page);
        });
    }

    /**
     * Shorthand for the home page in English.
     */
    static <T> T visit(Body<T> body) throws Exception {
        return visit(MountedSite.SITE + "/home", Locale.ENGLISH, body);
    }

    /**
     * Only start and end are called and the body is never evaluated, which is enough for tags that
     * publish their results into attributes.
     */
    static MockPageContext run(MockPageContext page, Tag tag) throws Exception {
        tag.setPageContext(page);
        tag.doStartTag();
        tag.doEndTag();
        return page;
    }

    /** Pays and commits the current cart as checkout does; returns the transaction id. */
    static String commitCart() throws Exception {
        // Opens a pay transaction, marks it paid on the stub pay server, then links the cart to it
        // and commits, in that order, with FR and en.
        String tx = StoreVisit.openTransaction(null);
        assertTrue(Pay.markPaid(tx));
        CommitPaymentRequest commit = new CommitPaymentRequest();
        commit.setCountry("FR");
        commit.setLang("en");
        commit.setTransactionUuid(tx);
        CartClient.linkToTransaction(MountedSite.store(), commit);
        CartClient.commitCart(MountedSite.store(), commit);
        return tx;
    }

    static JCRNodeWrapper node(String path) throws Exception {
        return MountedSite.session().getNode(path);
    }

    /**
     * Accepts either an Iterable or an Iterator of nodes, since tags hand back both; any other
     * type fails the cast.
     */
    static List<String> names(Object nodes) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Iterator<?> it = nodes instanceof Iterable ? ((Iterable<?>) nodes).iterator() : (Iterator<?>) nodes; it.hasNext(); ) {
            names.add(((JCRNodeWrapper) it.next()).getName());
        }
        return names;
    }

    @Test
    public void j46CartTagShowsTheItemsAndCouponsOfTheVisitorsCart() throws Exception {
        // Adds two units of SKU 1001 and a coupon, then runs the cart tag, which also stores the
        // cart's product ids and an empty validate uuid in the request context.
        CartTagLib.Cart cart = visit(page -> {
            CartClient.addItemToCart(MountedSite.store(), StoreVisit.item(1001, 2));
            CartClient.addCoupon(MountedSite.store(), "WELCOME10");
            CartTagLib tag = new CartTagLib();
            tag.setVar("cart");
            run(page, tag);
            assertEquals(Arrays.asList("101"), CFRequestContext.getProductsListIntoCart());
            assertEquals("", CFRequestContext.getCartValidateUuid());
            return (CartTagLib.Cart) page.getAttribute("cart");
        });
        // 2 x 29.90 on sale, 20 % tax in France, 10 % off with the coupon
        assertEquals(Arrays.asList(2L, 5980L, 7176L, 718L, 6458L), Arrays.asList(cart.getCount(), cart.getPrice(), cart.getEndPrice(), cart.getReduction(), cart.getFinalPrice()));
        // The totals work out as 2 x 2990 = 5980, plus 20 % = 7176, then a coupon of 717.6 rounded
        // to 718, leaving 6458; the line compares list price 3990 with sale price 2990.
        CartTagLib.CartItem line = cart.getItems().get(0);
        assertEquals(Arrays.asList("101", "1001", 2L, 3990L, 2990L, 7176L), Arrays.asList(line.getProduct(), line.getSku(), line.getQuantity(), line.getPrice(), line.getSalePrice(), line.getSaleTotalEndPrice()));
        // A plain product line has no registered participant.
        assertNull(line.getRegisteredCartItem());
        assertEquals("Welcome offer", cart.getCoupons().get(0).getName());
        // The coupon's price is the reduction in cents, which equals the cart's reduction.
        assertEquals(718L, (long) cart.getCoupons().get(0).getPrice());
    }

    @Test
    public void cartTagEmptyCartRegisteredParticipantsAndCouponInThePageLanguage() throws Exception {
        // The page locale is French, so the coupon name is expected in French.
        visit(MountedSite.SITE + "/home", Locale.FRENCH, page -> {
            CartTagLib tag = new CartTagLib();
            tag.setVar("cart");
            CartTagLib.Cart cart = (CartTagLib.Cart) run(page, tag).getAttribute("cart");
            // An empty cart gives zero count and price and empty item and coupon lists; its JSON
            // is kept for the last check.
            assertEquals(Arrays.asList(0L, 0L), Arrays.asList(cart.getCount(), cart.getFinalPrice()));
            assertTrue(cart.getItems().isEmpty() && cart.getCoupons().isEmpty());
            JsonSource emptyCart = CartClient.getCart(MountedSite.store());

            // The start date and the participant set on the add command are expected back on the
            // tag's first item.
            AddItemToCartCommand workshop = StoreVisit.item(1007, 1);
            Calendar day = Calendar.getInstance();
            day.set(2026, Calendar.JUNE, 1, 10, 0, 0);
            workshop.setDateTime(day);
            AddItemToCartCommand.RegisteredCartItem jane = new AddItemToCartCommand.RegisteredCartItem();
            jane.setEmail("jane@example.com");
            jane.setFirstname("Jane");
            jane.setLastname("Doe");
            workshop.addRegisteredCartItem(jane);
            CartClient.addItemToCart(MountedSite.store(), workshop);
            CartClient.addCoupon(MountedSite.store(), "WELCOME10");
            cart = (CartTagLib.Cart) run(page, tag).getAttribute("cart");
            CartTagLib.RegisteredCartItem participant = cart.getItems().get(0).getRegisteredCartItem();
            assertEquals(Arrays.asList("jane@example.com", "Jane", "Doe"), Arrays.asList(participant.getEmail(), participant.getFirstname(), participant.getLastname()));
            assertEquals(Calendar.JUNE, cart.getItems().get(0).getStartDate().get(Calendar.MONTH));
            assertEquals("Offre de bienvenue", cart.getCoupons().get(0).getName());
            // a cart already read in this request (by the checkout filter) is shown as it is
            CFRequestContext.setCart(emptyCart);
            assertEquals(0L, (long) ((CartTagLib.Cart) run(page, tag).getAttribute("cart")).getCount());
            return null;
        });
    }

    @Test
    public void j47VisitedProductsTagListsTheVisitorsHistory() throws Exception {
        visit(page -> {
            // The tracking id is needed to check the cache dependency that the tag adds to the
            // current resource.
            String tracking = CFFunctions.getTracking((RenderContext) page.getRequest().getAttribute("renderContext"));
            // Products fetched with the flag true show up in the history, latest first, so 101
            // comes before 103; 102 is fetched with false and must not appear.
            ProductClient.getProductById(MountedSite.store(), "103", true);
            ProductClient.getProductById(MountedSite.store(), "101", true);
            ProductClient.getProductById(MountedSite.store(), "102", false);
            VisitedProductsTagLib tag = new VisitedProductsTagLib();
            tag.setVar("visited");
            assertEquals(Arrays.asList("101", "103"), names(run(page, tag).getAttribute("visited")));
            assertTrue(((Resource) page.getRequest().getAttribute("currentResource")).getDependencies().contains(STORE + "/visitedProducts" + tracking));
            // var is set again before each run; count 1 keeps only the latest visit.
            tag.setVar("visited");
            tag.setCount(1);
            assertEquals(Arrays.asList("101"), names(run(page, tag).getAttribute("visited")));
            return null;
        });
    }

    @Test
    public void j48CooccurencesTagListsProductsBoughtTogether() throws Exception {
        // Buys 1003 and 1006 in one committed cart, then asks for products bought together with
        // 102; 103 is expected among them and 102 itself is excluded.
        List<String> together = visit(page -> {
            CartClient.addItemToCart(MountedSite.store(), StoreVisit.item(1003, 1));
            CartClient.addItemToCart(MountedSite.store(), StoreVisit.item(1006, 1));
            commitCart();
            CooccurencesTagLib tag = new CooccurencesTagLib();
            tag.setProduct(node(STORE + "/products/102"));
            tag.setVar("together");
            return names(run(page, tag).getAttribute("together"));
        });
        assertTrue(together.toString(), together.contains("103"));
        assertFalse(together.contains("102"));
    }

    @Test
    public void j49SuggestionTagGivesSuggestedProductsAndTheirDiscounts() throws Exception {
        visit(page -> {
            // Suggested nodes go to a page attribute and discounts to a request attribute keyed by
            // product node, for example 102 at 10%.
            SuggestionTagLib tag = new SuggestionTagLib();
            tag.setProduct(node(STORE + "/products/101"));
            tag.setSuggestedProductList("suggested");
            tag.setProductDiscount("discounts");
            assertEquals(Arrays.asList("102"), names(run(page, tag).getAttribute("suggested")));
            Map<?, ?> discounts = (Map<?, ?>) page.getRequest().getAttribute("discounts");
            assertEquals("10%", discounts.get(node(STORE + "/products/102")));

            // Product 102 has no suggestions, so the tag gives an empty RangeIterator and an empty
            // discount map.
            tag.setProduct(node(STORE + "/products/102"));
            tag.setSuggestedProductList("suggested");
            tag.setProductDiscount("discounts");
            assertEquals(0, ((RangeIterator) run(page, tag).getAttribute("suggested")).getSize());
            assertTrue(((Map<?, ?>) page.getRequest().getAttribute("discounts")).isEmpty());
            return null;
        });
    }

    @Test
    public void j50CompareProductsTagGivesNodesAndValuesPerLabelInThePageLanguage() throws Exception {
        for (Locale locale : new Locale[] {Locale.ENGLISH, Locale.FRENCH}) {
            visit(MountedSite.SITE + "/home", locale, page -> {
                CompareProductsTagLib tag = new CompareProductsTagLib();
                // The empty id between the two commas is skipped, and the order of the remaining
                // ids is kept.
                tag.setIds("103,,101");
                tag.setVarNodes("nodes");
                tag.setVarProperties("values");
                assertEquals(Arrays.asList("103", "101"), names(run(page, tag).getAttribute("nodes")));
                // Values are listed per label in node order; feature labels follow the page
                // language, and a product without a feature gets an empty string.
                Map<?, ?> values = (Map<?, ?>) page.getAttribute("values");
                assertEquals(Arrays.asList("Nordic Wear", "Acme"), values.get("Brand"));
                assertEquals(Arrays.asList("12900", "2990"), values.get("Price"));
                if (locale == Locale.ENGLISH) {
                    assertEquals(Arrays.asList("leather", "linen"), values.get("material"));
                    assertEquals(Arrays.asList("", "regular"), values.get("fit"));
                } else {
                    assertEquals(Arrays.asList("cuir", "lin"), values.get("matiere"));
                }
                return null;
            });
        }
    }

    /** The facets tag on a facet block (price interval 10.00, intervalNumber if given) for the active facets given. */
    static FacetList facets(MockPageContext page, String activeFacets, Long intervalNumber) throws Exception {
        ((MockHttpServletRequest) page.getRequest()).setParameter("activefacets", activeFacets);
        // A temporary content list under home, named with nanoTime so repeated calls do not clash;
        // a price interval of 1000 cents is 10.00.
        JCRNodeWrapper block = node(MountedSite.SITE + "/home").addNode("facets" + System.nanoTime(), "jnt:contentList");
        block.setProperty("store:priceInterval", 1000L);
        if (intervalNumber != null) {
            block.setProperty("store:intervalNumber", intervalNumber);
        }
        FacetsListTagLib tag = new FacetsListTagLib();
        tag.setListFacetNode(block);
        tag.setVar("facets");
        tag.setVarActive("active");
        run(page, tag);
        block.remove();
        return (FacetList) page.getAttribute("facets");
    }

    /** label=count per facet of one type, "*" marking the active ones. */
    static List<String> facets(FacetList list, String type) {
        // Facets of other types are skipped by iterating an empty list.
        List<String> shown = new ArrayList<String>();
        for (TypeFacetList t : list.getFacets()) {
            for (Facet f : t.getType().equals(type) ? t.getFacets() : new ArrayList<Facet>()) {
                shown.add(f.getValueLabel() + "=" + f.getCount() + (f.isActive() ? "*" : ""));
            }
        }
        return shown;
    }

    @Test
    public void j51FacetsListTagCountsTheCatalogueWithFormattedPriceRanges() throws Exception {
        // With no active facets and the default interval, each price bucket spans 10.00, for
        // example €20.00 - €30.00, and empty buckets are not listed.
        FacetList list = visit(page -> facets(page, null, null));
        assertEquals(Arrays.asList("Clothes=3", "Shirts=2", "Shoes=1", "Events=1"), facets(list, FacetList.TYPE_CATEGORY));
        assertEquals(Arrays.asList("Nordic Wear=2", "Acme=1", "Atelier=1"), facets(list, FacetList.TYPE_BRAND));
        assertEquals(Arrays.asList("€20.00 - €30.00=1", "€40.00 - €50.00=1", "€80.00 - €90.00=1", "€120.00 - €130.00=1"), facets(list, FacetList.TYPE_PRICE));
        assertEquals(Arrays.asList("cotton=1", "leather=1", "linen=1"), facets(list, FacetList.TYPE_FEATURE_PREFIX + "material"));
        assertEquals(Arrays.asList("bestseller=2", "outdoor=1", "summer=1"), facets(list, FacetList.TYPE_TAG));
        assertEquals(Arrays.asList("4/5=1"), facets(list, FacetList.TYPE_NOTATION));
        assertEquals(Arrays.asList("blue=2", "white=1"), facets(list, FacetList.TYPE_VARIATION_PREFIX + "color"));
        // The first type listed is categories, with its label in the page language.
        assertEquals("Categories", list.getFacets().iterator().next().getTypeLabel());
        list = visit(MountedSite.SITE + "/home", Locale.FRENCH, page -> facets(page, null, null));
        assertEquals(Arrays.asList("Vetements=3", "Chemises=2", "Chaussures=1", "Evenements=1"), facets(list, FacetList.TYPE_CATEGORY));
    }

    @Test
    public void activeFacetsFilterTheCountsAndGiveTheirLinksPriceRangesGroupAndFollowTheCurrency() throws Exception {
        visit(page -> {
            // With brand Acme and tag summer active, the other counts drop to the products that
            // match both.
            FacetList list = facets(page, ACME_AND_SUMMER, null);
            assertEquals(Arrays.asList("Acme=1*"), facets(list, FacetList.TYPE_BRAND));
            assertEquals(Arrays.asList("bestseller=1", "summer=1*"), facets(list, FacetList.TYPE_TAG));
            assertEquals(Arrays.asList("Clothes=1", "Shirts=1"), facets(list, FacetList.TYPE_CATEGORY));
            FacetActiveList active = (FacetActiveList) page.getAttribute("active");
            // The unactive link drops the brand from the active list; the active link with false
            // replaces the brand of that type, and with true appends the new brand after the
            // existing ones.
            assertEquals(Url.encodeUrlParam(FacetList.TYPE_TAG + "|||summer|||summer"), FacetsListTagLib.getUnactiveFacetLink(active, FacetList.TYPE_BRAND, "1"));
            assertEquals(Url.encodeUrlParam(FacetList.TYPE_TAG + "|||summer|||summer|||" + FacetList.TYPE_BRAND + "|||2|||Nordic Wear"),
                    FacetsListTagLib.getActiveFacetLink(active, FacetList.TYPE_BRAND, "2", "Nordic Wear", false));
            assertEquals(Url.encodeUrlParam(ACME_AND_SUMMER + "|||" + FacetList.TYPE_BRAND + "|||2|||Nordic Wear"),
                    FacetsListTagLib.getActiveFacetLink(active, FacetList.TYPE_BRAND, "2", "Nordic Wear", true));

            // a chosen value no product has stays shown, active, with no count
            list = facets(page, FacetList.TYPE_BRAND + "|||3|||Atelier|||" + FacetList.TYPE_TAG + "|||summer|||summer", null);
            assertEquals(Arrays.asList("Atelier=0*"), facets(list, FacetList.TYPE_BRAND));

            // the last chosen value with an empty label
            list = facets(page, FacetList.TYPE_BRAND + "|||1|||Acme|||" + FacetList.TYPE_TAG + "|||summer|||", null);
            assertEquals(Arrays.asList("bestseller=1", "summer=1*"), facets(list, FacetList.TYPE_TAG));

            // four price buckets in at most two ranges, then in the visitor's currency
            list = facets(page, null, 2L);
            assertEquals(Arrays.asList("€20.00 - €50.00=2", "€80.00 - €130.00=2"), facets(list, FacetList.TYPE_PRICE));
            // Switching the session to USD converts the bounds at the stored rate, so 20.00
            // becomes $22.00 and 130.00 becomes $143.00.
            SetClientSettingsAction.setSessionWithSettings((RenderContext) page.getRequest().getAttribute("renderContext"), null, "USD");
            list = facets(page, null, 2L);
            assertEquals(Arrays.asList("$22.00 - $55.00=2", "$88.00 - $143.00=2"), facets(list, FacetList.TYPE_PRICE));
            return null;
        });
    }

    @Test
    public void j52FacetsQueryTagNarrowsAListingQueryToTheActiveFacets() throws Exception {
        visit(page -> {
            ((MockHttpServletRequest) page.getRequest()).setParameter("activefacets", ACME_AND_SUMMER);
            // A builder with a product selector is placed where QOM-building tags look for it, and
            // the tag ANDs one equality per active facet onto it.
            QueryObjectModelFactory qom = MountedSite.session().getWorkspace().getQueryManager().getQOMFactory();
            QOMBuilder builder = new QOMBuilder();
            builder.setSource(qom.selector("store:product", "product"));
            page.getRequest().setAttribute(QOMBuildingTag.QOM_BUILDER_ATTRIBUTE, builder);
            FacetsQueryTagLib tag = new FacetsQueryTagLib();
            run(page, tag);
            assertEquals("(product.brandId = '1') AND (product.tagName = 'summer')", builder.getConstraint().toString());
            // Running the narrowed query returns only product 101.
            assertEquals(Arrays.asList("101"), names(qom.createQuery(builder.getSource(), builder.getConstraint(), null, null).execute().getNodes()));

            // inside a compound constraint the constraints go to it; with no active facet there are none
            builder = new QOMBuilder();
            builder.setSource(qom.selector("store:product", "product"));
            page.getRequest().setAttribute(QOMBuildingTag.QOM_BUILDER_ATTRIBUTE, builder);
            // With a CompoundConstraintTag as parent, the facet constraints go to the compound, so
            // the builder has no constraint until the compound's end tag adds it.
            CompoundConstraintTag compound = new CompoundConstraintTag();
            compound.setPageContext(page);
            tag.setParent(compound);
            run(page, tag);
            assertNull(builder.getConstraint());
            compound.doEndTag();
            assertTrue(builder.getConstraint().toString().contains("'summer'"));
            ((MockHttpServletRequest) page.getRequest()).removeParameter("activefacets");
            builder = new QOMBuilder();
            builder.setSource(qom.selector("store:product", "product"));
            page.getRequest().setAttribute(QOMBuildingTag.QOM_BUILDER_ATTRIBUTE, builder);
            // Without the activefacets parameter the tag adds no constraint.
            run(page, new FacetsQueryTagLib());
            assertNull(builder.getConstraint());
            JCRNodeWrapper home = node(MountedSite.SITE + "/home");
            // Both halves of the identifier equal the home identifier here, because home is both
            // the list node and the page being rendered.
            assertEquals(home.getIdentifier() + "_" + home.getIdentifier(),
                    FacetsListTagLib.buildListFacetIdentifier(home, (RenderContext) page.getRequest().getAttribute("renderContext")));
            return null;
        });
    }

    @Test
    public void tldNamesASetterForEveryTagAttributeAndAMethodForEveryFunction() throws Exception {
        // Loads the tag library descriptor from the classpath.
        Document tld = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getClass().getResourceAsStream("/META-INF/commerce-factory.tld"));
        NodeList tags = tld.getElementsByTagName("tag");
        for (int i = 0; i < tags.getLength(); i++) {
            Element tag = (Element) tags.item(i);
            Class<?> type = Class.forName(text(tag, "tag-class"));
            assertTrue(Tag.class.isAssignableFrom(type));
            NodeList attributes = tag.getElementsByTagName("name");
            // Starts at 1 because the first name element inside a tag is the tag's own name; the
            // rest are attribute names.
            for (int j = 1; j < attributes.getLength(); j++) {
                String name = attributes.item(j).getTextContent().trim();
                // The PropertyDescriptor is given no read method, so only the setter is checked;
                // an attribute var, for example, needs setVar.
                assertTrue(type + "." + name, new PropertyDescriptor(name, type, null, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).getWriteMethod() != null);
            }
        }
        NodeList functions = tld.getElementsByTagName("function");
        for (int i = 0; i < functions.getLength(); i++) {
            Element function = (Element) functions.item(i);
            // Splits a signature of the form "returnType name(paramType, paramType)" into return
            // type, method name and parameter list.
            Matcher m = Pattern.compile("(\\S+)\\s+(\\w+)\\((.*)\\)").matcher(text(function, "function-signature"));
            assertTrue(m.matches());
            List<Class<?>> parameters = new ArrayList<Class<?>>();
            for (String p : m.group(3).split(",")) {
                p = p.trim();
                // Only long and boolean are mapped as primitives; any other parameter name is
                // loaded as a class.
                parameters.add("long".equals(p) ? long.class : "boolean".equals(p) ? boolean.class : Class.forName(p));
            }
            Method method = Class.forName(text(function, "function-class")).getMethod(m.group(2), parameters.toArray(new Class<?>[0]));
            assertTrue(Modifier.isStatic(method.getModifiers()));
            // The declared return type must match the signature's return type by canonical name.
            assertEquals(m.group(1), method.getReturnType().getCanonicalName());
        }
        // The descriptor is expected to declare exactly ten tags.
        assertEquals(10, tags.getLength());
    }

    private static String text(Element parent, String name) {
        return parent.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    @Test
    public void j53TransactionDetailsTagShowsItemsDeliveriesAndReturns() throws Exception {
        TransactionDetailsTagLib.Transaction order = visit(page -> {
            // Buys three of SKU 1004; a return of two is accepted once, and a second request for
            // two more is expected to be refused since only one is left unreturned.
            CartClient.addItemToCart(MountedSite.store(), StoreVisit.item(1004, 3));
            String tx = commitCart();
            String line = BackofficeClient.getOrderDetail(MountedSite.store(), tx).get("cartItems").get(0).get("uuid").getString();
            assertTrue(BackofficeClient.submitReturnItems(MountedSite.store(), tx, line, new SubmitReturnItemsModel(2, "too big")));
            assertFalse(BackofficeClient.submitReturnItems(MountedSite.store(), tx, line, new SubmitReturnItemsModel(2, "too big")));
            TransactionDetailsTagLib tag = new TransactionDetailsTagLib();
            tag.setTransactionUuid(tx);
            tag.setVar("order");
            return (TransactionDetailsTagLib.Transaction) run(page, tag).getAttribute("order");
        });
        TransactionDetailsTagLib.Item item = order.getItems().get(0);
        // sumReturned counts the two units asked for return even though the return is only at
        // RETURN_ASKED.
        assertEquals(Arrays.asList("SHIRT-OXFORD-L", "102", 3L, 2L), Arrays.asList(item.getCode(), item.getProductId(), item.getQuantity(), item.getSumReturned()));
        assertEquals("NOT_STARTED", item.getDelivery().getStatus());
        TransactionDetailsTagLib.Return back = item.getReturns().get(0);
        assertEquals(Arrays.asList(2L, "RETURN_ASKED", "too big"), Arrays.asList(back.getQuantity(), back.getStatus(), back.getReturns().get(0).getMotivation()));
        // The return's creation date must fall within the last minute.
        assertTrue(System.currentTimeMillis() - back.getDateCreated().getTime() < 60000);
    }

    @Test
    public void j54DisplayErrorTagRepeatsItsBodyOncePerFormError() throws Exception {
        // A bare page context is enough, since the tag reads only session attributes named after
        // its action.
        MockPageContext page = new MockPageContext();
        page.getSession().setAttribute("signup.errors", new ArrayList<String>(Arrays.asList("Bad e-mail", "Too short")));
        page.getSession().setAttribute("signup.server.errors", new ArrayList<String>(Arrays.asList("Server down")));
        DisplayErrorTag tag = new DisplayErrorTag();
        tag.setPageContext(page);
        tag.setAction("signup");
        List<Object> shown = new ArrayList<Object>();
        // Loops the way a JSP container does, with one body pass per doStartTag or doAfterBody
        // result until SKIP_BODY, reading err on each pass; form errors come before server errors.
        for (int r = tag.doStartTag(); r != Tag.SKIP_BODY; r = tag.doAfterBody()) {
            shown.add(page.getAttribute("err"));
        }
        tag.doEndTag();
        assertEquals(Arrays.asList("Bad e-mail", "Too short", "Server down"), shown);
        // After doEndTag the err attribute has been removed from the page.
        assertNull(page.getAttribute("err"));
        // shown once: the session lists are used up
        tag.setVar("e");
        // A second start finds the session lists used up and skips the body, even with a different
        // var.
        assertEquals(Tag.SKIP_BODY, tag.doStartTag());
    }
}
