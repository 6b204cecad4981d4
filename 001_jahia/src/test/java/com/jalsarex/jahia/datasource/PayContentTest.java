/*
 * Reads the pay mount (cf-pay) through JCR and checks the users, addresses, countries,
 * transactions and cache of the pay data source. User nodes exist only while a user is connected,
 * so those tests run their body through asJane, which logs in with a new StoreVisit and then runs
 * the body inside a request. newRequest closes every session before each test, so no session left
 * by an earlier test carries cached items or a connected user. asJane is public and is also used
 * by StoreContentTest and CacheKeyPartsTest.
 */
package com.jalsarex.jahia.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Value;

import com.jalsarex.jahia.action.StoreVisit;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.cmd.AddItemToCartCommand;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.factory.PayProviderFactory;
import com.jalsarex.jahia.query.SearchesTest;
import com.jalsarex.jahia.util.ExternalDataProperties;
import org.apache.jackrabbit.util.ISO8601;
import org.jahia.modules.external.ExternalSessionImpl;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.junit.Before;
import org.junit.Test;

public class PayContentTest {

    private static final String PAY = MountedSite.SITE + "/cf-pay";

    /** Each test is a new request, with new sessions, as the host runs requests. */
    @Before
    public void newRequest() throws Exception {
        // Without this, thread-bound sessions would outlive a test, and noConnectedUser could see
        // a user who logged in during an earlier test.
        JCRSessionFactory.getInstance().closeAllSessions();
    }

    @Test
    public void connectedUserWithAddresses() throws Exception {
        asJane(() -> {
            // The users list holds only the connected account, never other users.
            assertEquals("[acc-jane]", StoreContentTest.names(PAY + "/users"));
            JCRNodeWrapper user = node("/users/acc-jane");
            assertEquals("jane@example.com", user.getProperty("email").getString());
            assertEquals("[billingAddress, shippingAddress]", StoreContentTest.names(user.getPath()));
            JCRNodeWrapper billing = user.getNode("billingAddress");
            assertEquals("Paris", billing.getProperty("city").getString());
            // The substate property is a reference that resolves to a node three levels down the
            // country tree: country, state, substate.
            assertEquals(PAY + "/countries/FR/FR.IDF/FR.IDF.75", billing.getProperty("substate").getNode().getPath());
            assertEquals("[adr-jane-1]", StoreContentTest.names(user.getPath() + "/shippingAddress"));
            // Finds the provider session of the cf-pay mount through the mount point registered at
            // PAY, to read its session variables.
            ExternalSessionImpl external = (ExternalSessionImpl) MountedSite.session().getProviderSession(JCRSessionFactory.getInstance().getMountPoints().get(PAY));
            // Once the shipping address list has been read, the session variable
            // __cf_selectedShippingAddress points at its only address.
            assertEquals("/users/acc-jane/shippingAddress/adr-jane-1",
                    ((ExternalDataProperties) external.getSessionVariables().get("__cf_selectedShippingAddress")).getPath());
            return null;
        });
    }

    @Test
    public void countriesStatesAndCountryLists() throws Exception {
        assertEquals("[FR.IDF, FR.ARA]", StoreContentTest.names(PAY + "/countries/FR"));
        assertEquals("[FR.IDF.75, FR.IDF.92]", StoreContentTest.names(PAY + "/countries/FR/FR.IDF"));
        assertEquals("Hauts-de-Seine", node("/countries/FR/FR.IDF/FR.IDF.92").getProperty("name").getString());
        // The countries property holds node identifiers; refs resolves them to names, and the
        // shipping list lacks JP.
        assertEquals("[FR, DE, US, JP]", refs("/billingCountries"));
        assertEquals("[FR, DE, US]", refs("/shippingCountries"));
    }

    @Test
    public void usersTransactionsWithCart() throws Exception {
        asJane(() -> {
            // The cart gets two lines: 2 units of SKU 1001, and 1 unit of SKU 1007 with a date and
            // one registered participant.
            CartClient.addItemToCart(MountedSite.store(), StoreVisit.item(1001, 2));
            AddItemToCartCommand item = StoreVisit.item(1007, 1);
            item.setDateTime(ISO8601.parse("2026-06-01T00:00:00.000Z"));
            AddItemToCartCommand.RegisteredCartItem participant = new AddItemToCartCommand.RegisteredCartItem();
            participant.setEmail("bob@example.com");
            item.addRegisteredCartItem(participant);
            CartClient.addItemToCart(MountedSite.store(), item);
            // Opens a transaction for the test user's cart and returns its node name, which must
            // be the only one waiting for payment.
            String tx = StoreVisit.openTransaction("jane@example.com");
            assertEquals("[" + tx + "]", SearchesTest.names("SELECT * FROM [pay:transaction] AS t WHERE t.status = 'WAITING_PAYMENT'", -1, 0));
            assertEquals("[]", SearchesTest.names("SELECT * FROM [pay:transaction] AS t WHERE t.status = 'PAYMENT_CONFIRMED'", -1, 0));
            // The cart lines come back in the order they were added, so the first has quantity 2
            // and the second holds the registered item.
            NodeIterator lines = node("/users/acc-jane/" + tx + "/cart").getNodes();
            assertEquals(2, lines.nextNode().getProperty("quantity").getLong());
            JCRNodeWrapper registered = (JCRNodeWrapper) lines.nextNode().getNodes().nextNode();
            assertEquals("pay:registeredCartItem", registered.getPrimaryNodeTypeName());
            assertEquals("bob@example.com", registered.getProperty("email").getString());
            return null;
        });
    }

    @Test
    public void flushingTheShippingAddressListDropsItsCachedAddresses() throws Exception {
        asJane(() -> {
            // The pay data source is looked up by the site identifier, as the factory keeps one
            // per site.
            PayDataSource ds = PayProviderFactory.getInstance().getDataSource(MountedSite.site().getIdentifier());
            String list = "/users/acc-jane/shippingAddress";
            // Loading the list first fills the cache with the address that the flush must then
            // drop.
            ds.getItemByPath(list);
            assertEquals("[adr-jane-1]", ds.getChildren(list).toString());
            ds.flushShippingAddressList();
            // After flushShippingAddressList, the cache no longer holds the address entry under
            // the list.
            assertNull(ds.getCache().getByPath(list + "/adr-jane-1"));
            return null;
        });
    }

    @Test
    public void noConnectedUser() throws Exception {
        // With no user connected, the users list is empty and every user path below, transaction
        // t-1 included, is not found.
        assertEquals("[]", StoreContentTest.names(PAY + "/users"));
        for (String path : new String[] {"/users/acc-jane", "/users/acc-jane/billingAddress", "/users/acc-jane/shippingAddress", "/users/acc-jane/t-1"}) {
            try {
                node(path);
                fail(path);
            } catch (PathNotFoundException e) {
                // expected
            }
        }
    }

    private static String refs(String path) throws Exception {
        // Joins the names with ", " inside brackets, so the result compares like a
        // List.toString().
        StringBuilder b = new StringBuilder();
        for (Value v : node(path).getProperty("countries").getValues()) {
            b.append(b.length() == 0 ? "" : ", ").append(MountedSite.session().getNodeByIdentifier(v.getString()).getName());
        }
        return "[" + b + "]";
    }

    private static JCRNodeWrapper node(String path) throws Exception {
        // path is relative to the pay mount root.
        return MountedSite.session().getNode(PAY + path);
    }

    /** Runs body in a request of a browser where jane@example.com has logged in through the module's login action. */
    public static <T> T asJane(Callable<T> body) throws Exception {
        // A new StoreVisit acts as a fresh browser; the login answer is not checked here.
        StoreVisit visit = new StoreVisit();
        visit.post("payLogin", MountedSite.SITE, "email", "jane@example.com", "password", "secret123");
        // The body runs in a request on the home page, after the login, so the connected user is
        // visible to it.
        return visit.inRequest(MountedSite.SITE + "/home", body);
    }
}
