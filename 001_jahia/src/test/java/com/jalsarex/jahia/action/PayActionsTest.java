/*
 * Integration tests that post forms through a StoreVisit to the pay actions on the mounted site,
 * then check the JSON or redirect answer, the visit's HTTP session attributes, and the account as
 * the pay server returns it through AccountClient. Class setup adds an account-form page with form
 * settings and points the pay settings' e-mail validation page at home; teardown removes both, so
 * other test classes see the site unchanged. Most tests sign up a fresh user whose address
 * includes System.nanoTime, so tests and repeated runs do not collide on an existing account.
 */
package com.jalsarex.jahia.action;

import static com.jalsarex.jahia.action.StoreVisit.STORE;
import static com.jalsarex.jahia.action.StoreVisit.json;
import static com.jalsarex.jahia.factory.MountedSite.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.backoffice.BackofficeClient;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.cmd.CommitPaymentRequest;
import com.jalsarex.jahia.client.transaction.TransactionClient;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.factory.PayProviderFactory;
import com.jalsarex.jahia.model.ShippingInfo;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.query.SearchQueryParser;
import com.jalsarex.stubs.server.Pay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionFactory;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PayActionsTest {

    private static final String HOME = SITE + "/home";
    private static final String FORM = HOME + "/account-form";
    /**
     * Root of the pay data mount; countries, users, their addresses and their transactions are
     * read as nodes under it.
     */
    private static final String PAY = SITE + "/cf-pay";
    private static final String FR = PAY + "/countries/FR";

    /**
     * JUnit 4 builds a new test instance for each test method, so each test starts with its own
     * visit and no session state.
     */
    private final StoreVisit visit = new StoreVisit();

    /** The account page: its form settings, the search result page and the e-mail validation page. */
    @BeforeClass
    public static void accountPages() throws Exception {
        JCRNodeWrapper home = MountedSite.session().getNode(HOME);
        JCRNodeWrapper form = home.addNode("account-form", "jnt:page");
        // Sign-up and profile forms that pass formNodeId must give birth dates in this pattern; a
        // day-first date is rejected.
        form.setProperty("birthdateFormat", "yyyy-MM-dd");
        // The sign-up passwords used below have nine characters, enough for this minimum; a
        // three-letter one fails.
        form.setProperty("minPasswordLength", 6L);
        // searchTransactions posted on this page redirects here, which ordersOfTheUser asserts.
        form.setProperty("resultPage", home);
        // validateEmail redirects to this page, with success=true appended once a token is
        // accepted.
        MountedSite.site().getNode("pay-settings").setProperty("pay:emailValidationPage", home);
        home.getSession().save();
    }

    @AfterClass
    public static void leaveTheSiteAsFound() throws Exception {
        // Removes the page and the property set by accountPages, then saves, so later classes see
        // the site as before.
        MountedSite.session().getNode(FORM).remove();
        MountedSite.site().getNode("pay-settings").getProperty("pay:emailValidationPage").remove();
        MountedSite.session().save();
    }

    /** The answer: "ok " on success, then the message (a lone field's message, else the map). */
    private static String answer(JSONObject json) throws Exception {
        // Example: {success:true,msg:{email:X}} gives "ok X"; {success:false} with no msg gives
        // the empty string; a msg with two keys gives the JSON text of the map.
        Object msg = json.opt("msg");
        if (msg instanceof JSONObject && ((JSONObject) msg).length() == 1) {
            // The single key is read through the iterator, since the field name is not known here.
            msg = ((JSONObject) msg).get((String) ((JSONObject) msg).keys().next());
        }
        return (json.optBoolean("success") ? "ok " : "") + (msg == null ? "" : msg);
    }

    /**
     * Static so helpers can post with a visit other than the test's own, as signUp(new
     * StoreVisit()) does.
     */
    private static String post(StoreVisit visit, String action, String path, String... params) throws Exception {
        return answer(json(visit.post(action, path, params)));
    }

    private String post(String action, String path, String... params) throws Exception {
        return post(visit, action, path, params);
    }

    private static String[] with(String[] fields, String... more) {
        // Example: with({"a","1"}, "b","2") gives a, 1, b, 2; names and values alternate, so
        // appended pairs come after the base ones.
        List<String> p = new ArrayList<String>(Arrays.asList(fields));
        p.addAll(Arrays.asList(more));
        return p.toArray(new String[0]);
    }

    /** An address in Paris as a user posts it, then the given fields (a later one wins). */
    private static String[] address(String... more) {
        // State and substate are node paths under the FR country; the sign-up test reads the last
        // segment back as the account's admin2.
        return with(new String[] {"civility", "MRS", "firstname", "Ann", "lastname", "Lee", "phone", "+33 1 23 45 67 89",
            "road", "2 rue Neuve", "city", "Paris", "postalCode", "75001", "country", FR, "state", FR + "/FR.IDF",
            "substate", FR + "/FR.IDF/FR.IDF.75"}, more);
    }

    private static String[] signUpForm(String email, String... more) {
        // Matching password and confirmation, a birth date in the form's pattern, and
        // createShippingAddress on, which gives the new account one shipping address.
        return with(address("email", email, "password", "secret123", "passwordConfirm", "secret123", "birthdate", "1990-05-17",
                "createShippingAddress", "on"), more);
    }

    /** Signs a new user up in the visit (which is then logged in) and answers the e-mail address. */
    private static String signUp(StoreVisit visit) throws Exception {
        // nanoTime makes each address new, so no run hits the existing-account error.
        String email = "u" + System.nanoTime() + "@example.com";
        // A plain success answers "ok " with no message.
        assertEquals("ok ", post(visit, "createAccount", HOME, signUpForm(email)));
        return email;
    }

    private static String login(StoreVisit visit, String email, String password) throws Exception {
        return post(visit, "payLogin", SITE, "email", email, "password", password);
    }

    private UserInfos user() {
        // Null when no user is logged in in this visit.
        return (UserInfos) visit.session().getAttribute("__cf_connecterUserInfos");
    }

    /** The connected account as the pay server shows it, or null. */
    private JSONObject account() throws Exception {
        // Runs inside a request of this visit; it answers null once the visit has logged out, as
        // logInAndOut asserts.
        return visit.inRequest(SITE, () -> {
            JsonSource account = AccountClient.getConnectedUser(MountedSite.pay());
            return account == null ? null : (JSONObject) account.getValue();
        });
    }

    private List<String> shippingIds() throws Exception {
        List<String> ids = new ArrayList<String>();
        // Needs a logged-in user: account() is null otherwise and this call throws.
        JSONArray a = account().getJSONArray("shippingAddresses");
        for (int i = 0; i < a.length(); i++) {
            ids.add(a.getJSONObject(i).getString("uuid"));
        }
        return ids;
    }

    /** The first line of the order as the store's back office shows it. */
    private JSONObject orderItem(String tx) throws Exception {
        // Reads through the store's back office, not the pay server, and takes only the first cart
        // item.
        return visit.inRequest(SITE, () -> (JSONObject) BackofficeClient.getOrderDetail(MountedSite.store(), tx).getValue())
                .getJSONArray("cartItems").getJSONObject(0);
    }

    private static void merchant(String id) throws Exception {
        JCRSiteNode site = MountedSite.site();
        site.getNode("pay-settings").setProperty("pay:merchantId", id);
        site.getSession().save();
        // Re-initializes the pay client with the current operating mode so the next requests use
        // the new merchant id.
        MountedSite.pay().init(site, PayProviderFactory.getInstance().getOperatingMode());
    }

    @Test
    public void signUp() throws Exception {
        String email = signUp(visit);
        assertEquals(email, user().getEmail());
        JSONObject account = account();
        // Two checks in one: the last name posted and the substate's last path segment as admin2.
        assertEquals("Lee FR.IDF.75", account.getString("lastName") + " " + account.getJSONObject("address").getString("admin2"));
        assertEquals(1, account.getJSONArray("shippingAddresses").length());

        // server errors, then each form rule, with the password length and date format of the form's settings
        assertEquals("An account already exists with this e-mail address.", post("createAccount", HOME, signUpForm(email)));
        // A new address, prefixed with x, so only the phone fails.
        assertEquals("The phone number is not valid.", post("createAccount", HOME, signUpForm("x" + email, "phone", "12")));
        // Several fields fail at once, so msg is a map keyed by field name rather than one
        // message.
        JSONObject msg = json(visit.post("createAccount", HOME, signUpForm("bad@", "password", "abc", "passwordConfirm", "abd",
                "birthdate", "17/05/1990", "lastname", "", "formNodeId", MountedSite.session().getNode(FORM).getIdentifier()))).getJSONObject("msg");
        // The default message of @Email, which sets no message key.
        assertEquals("not a well-formed email address", msg.getString("email"));
        assertEquals("The password is too short.", msg.getString("password"));
        assertEquals("The passwords do not match.", msg.getString("passwordConfirm"));
        assertEquals("The birth date is not valid.", msg.getString("birthdate"));
        assertEquals("Please enter a last name.", msg.getString("lastname"));
        // A date that fits the pattern but names a day that does not exist is still rejected; a
        // lone error answers its message alone.
        assertEquals("The birth date is not valid.", post("createAccount", HOME, signUpForm("y" + email, "birthdate", "1990-02-30",
                "formNodeId", MountedSite.session().getNode(FORM).getIdentifier())));
    }

    @Test
    public void logInAndOut() throws Exception {
        // A page remembered before login; a successful login answers it as redirect and clears the
        // attribute.
        visit.session().setAttribute("__cf_targetUrlBeforeAuthentication", HOME + "/cart.html");
        JSONObject json = json(visit.post("payLogin", SITE, "email", "jane@example.com", "password", "secret123"));
        assertEquals(HOME + "/cart.html", json.getString("redirect"));
        assertNull(visit.session().getAttribute("__cf_targetUrlBeforeAuthentication"));
        // the next requests keep the user, the pay session and the shipping country
        assertEquals("acc-jane", user().getUuid());
        assertEquals("Jane", account().getString("firstName"));
        assertEquals("FR.IDF", ((ShippingInfo) visit.session().getAttribute("__cf_shipping_info")).getState());

        // Logout answers a redirect to home and clears both the session user and the pay account.
        assertEquals(HOME, visit.post("logout", SITE).getUrl());
        assertNull(user());
        assertNull(account());

        // An empty address gets the blank-field message.
        assertEquals("Please enter your e-mail address.", login(visit, "", "secret123"));
        assertEquals("No account exists with this e-mail address.", login(visit, "nobody@example.com", "secret123"));
        // Signed up in another visit, so this one stays logged out for the attempts below.
        String email = signUp(new StoreVisit());
        for (int i = 0; i < 5; i++) {
            assertEquals("Wrong password.", login(visit, email, "wrong"));
        }
        // After five wrong passwords even the right one is refused.
        assertEquals("Too many login attempts. Please try again later.", login(visit, email, "secret123"));
    }

    @Test
    public void confirmEmail() throws Exception {
        // With this merchant id, account creation answers emailValidation and login waits for
        // confirmation, as asserted below.
        merchant("M-CHECK");
        // The finally block restores M-DEMO so later tests do not need confirmation.
        try {
            String email = "v" + System.nanoTime() + "@example.com";
            // Posted directly, not through signUp, to read the emailValidation flag from the JSON.
            JSONObject json = json(visit.post("createAccount", HOME, signUpForm(email)));
            assertTrue(json.getBoolean("success") && json.getBoolean("emailValidation"));
            assertEquals("Please confirm your e-mail address first.", login(visit, email, "secret123"));

            // An unknown token redirects to the validation page without success and logs nobody
            // in.
            String page = visit.post("validateEmail", HOME, "token", "bad").getUrl();
            assertTrue(page, page.endsWith(HOME + ".html"));
            assertNull(user());
            // The token Pay.signupToken gives for the address confirms it, logs the visit in and
            // activates the account.
            assertEquals(page + "?success=true", visit.post("validateEmail", HOME, "token", Pay.signupToken(email)).getUrl());
            assertEquals(email, user().getEmail());
            assertEquals("ACTIVE", account().getJSONObject("status").getString("name"));
        } finally {
            merchant("M-DEMO");
        }
    }

    @Test
    public void newPassword() throws Exception {
        // Account made in another visit; this visit logs in only with the new password.
        String email = signUp(new StoreVisit());
        assertEquals("ok A new password has been sent to your e-mail address.", post("reinitPassword", HOME, "email", email));
        // Pay.newPassword gives the password sent for that address.
        assertEquals("ok ", login(visit, email, Pay.newPassword(email)));
        // An unknown address gets the sending-failed message, not the no-account one that login
        // gives.
        assertEquals("The new password could not be sent. Please try again.", post("reinitPassword", HOME, "email", "nobody@example.com"));
        assertEquals("Please enter your e-mail address.", post("reinitPassword", HOME, "email", ""));
    }

    @Test
    public void editProfile() throws Exception {
        String[] form = {"civility", "MR", "firstname", "Al", "lastname", "Bo", "birthdate", "1980-03-15", "password", "newpass1",
                "passwordConfirm", "newpass1", "formNodeId", MountedSite.session().getNode(FORM).getIdentifier()};
        // Before sign-up the visit has no user, so the update asks to log in.
        assertEquals("Please log in again.", post("updateAccount", HOME, form));
        String email = signUp(visit);
        assertEquals("ok ", post("updateAccount", HOME, form));
        JSONObject a = account();
        // Only the first ten characters of birthDate, the date part, are compared.
        assertEquals("MR Al Bo 1980-03-15", a.getJSONObject("civility").getString("name") + " " + a.getString("firstName") + " "
                + a.getString("lastName") + " " + a.getString("birthDate").substring(0, 10));
        // The new password works in a fresh visit.
        assertEquals("ok ", login(new StoreVisit(), email, "newpass1"));
    }

    @Test
    public void billingAddress() throws Exception {
        assertEquals("Please log in again.", post("updateBillingAddress", HOME, address()));
        signUp(visit);
        // Moves the address to another state with an empty substate.
        assertEquals("ok ", post("updateBillingAddress", HOME, address("city", "Lyon", "state", FR + "/FR.ARA", "substate", "")));
        // The billing address node lives under the user's node in the pay mount.
        String path = PAY + "/users/" + user().getUuid() + "/billingAddress";
        assertEquals("Lyon FR.ARA false", visit.inRequest(SITE, () -> {
            JCRNodeWrapper billing = MountedSite.session().getNode(path);
            // "false" here shows that an empty substate removes the property rather than storing
            // empty text.
            return billing.getPropertyAsString("city") + " " + billing.getProperty("state").getNode().getName() + " " + billing.hasProperty("substate");
        }));
        assertEquals("The phone number is not valid.", post("updateBillingAddress", HOME, address("phone", "12")));
        assertEquals("Please enter an address.", post("updateBillingAddress", HOME, address("road", "")));
    }

    @Test
    public void shippingAddresses() throws Exception {
        assertEquals("Please log in again.", post("createShippingAddress", HOME, address()));
        assertEquals("Please log in again.", post("createShippingAddressFromBillingAddress", HOME));
        // Posted on home, not on an address node, and without login: the answer is the
        // cannot-delete message, not the log-in one.
        assertEquals("This shipping address cannot be deleted.", post("deleteShippingAddress", HOME));

        signUp(visit);
        String dir = PAY + "/users/" + user().getUuid() + "/shippingAddress/";
        // Three creations plus the one made at sign-up give the four addresses checked below.
        assertEquals("ok ", post("createShippingAddress", HOME, address()));
        assertEquals("ok ", post("createShippingAddressFromBillingAddress", HOME));
        assertEquals("ok ", post("createShippingAddressWithBillingAddress", HOME));
        List<String> ids = shippingIds();
        assertEquals(4, ids.size());

        // the active address moves to California: the session's shipping state follows
        String us = PAY + "/countries/US";
        // Country and state change to California with no substate.
        assertEquals("ok ", post("updateShippingAddress", dir + ids.get(0), address("country", us, "state", us + "/US.CA", "substate", "")));
        assertEquals("US.CA", ((ShippingInfo) visit.session().getAttribute("__cf_shipping_info")).getState());
        assertEquals("The phone number is not valid.", post("updateShippingAddress", dir + ids.get(0), address("phone", "12")));

        // Selecting the second address makes it active, read back at index 1 of the account's
        // list.
        assertEquals("ok ", post("selectShippingAddress", dir + ids.get(1)));
        assertTrue(account().getJSONArray("shippingAddresses").getJSONObject(1).getBoolean("active"));
        assertEquals("ok ", post("deleteShippingAddress", dir + ids.get(1)));
        assertFalse(shippingIds().contains(ids.get(1)));

        // an address deleted meanwhile (in another window) while this one still shows it
        String gone = ids.get(2);
        // Reads the node first, then deletes the address through AccountClient directly, so the
        // action meets a node the pay server no longer has.
        visit.inRequest(SITE, () -> {
            MountedSite.session().getNode(dir + gone);
            AccountClient.deleteShippingAddress(MountedSite.pay(), gone);
            return null;
        });
        assertEquals("This shipping address no longer exists.", post("deleteShippingAddress", dir + gone));
    }

    @Test
    public void ordersOfTheUser() throws Exception {
        String email = signUp(visit);
        String uuid = user().getUuid();
        // Two units of one SKU go into the cart before a transaction is opened for the user.
        assertTrue(json(visit.post("addItemToCart", STORE + "/products/101/skus/1001", "quantity", "2")).getBoolean("success"));
        String tx = visit.inRequest(SITE, () -> StoreVisit.openTransaction(email));

        // J33: the criteria go to the session (a bad end date is left empty) and find the transaction
        assertEquals(HOME, visit.post("searchTransactions", FORM, "transactionUuid", tx, "startDate", "01/01/2020 00:00", "endDate", "soon").getUrl());
        SearchQueryParser criteria = (SearchQueryParser) visit.session().getAttribute("__cf_searchTransactionsParams");
        assertNull(criteria.getEndDate());
        // The stored criteria, run against the pay server, give the new transaction first.
        assertEquals(tx, visit.inRequest(SITE,
                () -> TransactionClient.listTransactionsByCriteria(MountedSite.pay(), email, criteria).get(0).get("uuid").getString()));

        // J35: no bill before payment
        String path = PAY + "/users/" + uuid + "/" + tx;
        assertEquals(400, visit.post("downloadBill", path).getResultCode());

        // J34: on the paid, committed order the return shows in the order detail
        Pay.markPaid(tx);
        CommitPaymentRequest commit = new CommitPaymentRequest();
        commit.setTransactionUuid(tx);
        commit.setCountry("FR");
        visit.inRequest(SITE, () -> {
            CartClient.commitCart(MountedSite.store(), commit);
            return null;
        });
        String item = orderItem(tx).getString("uuid");
        // count gives how many indexed return lines follow, here one with suffix 0; the redirect
        // parameter becomes the response URL.
        assertEquals(HOME + "/orders.html", visit.post("submitReturnItems", HOME, "transactionUUID", tx, "count", "1", "toBeReturnedId0", item,
                "toBeReturnedQuantity0", "1", "toBeReturnedMotivation0", "Too big", "redirect", HOME + "/orders.html").getUrl());
        JSONObject returned = orderItem(tx).getJSONArray("bOReturnedItems").getJSONObject(0);
        // Quantity and motivation of the first return in one string.
        assertEquals("1 Too big", returned.getLong("quantity") + " " + returned.getJSONArray("boReturns").getJSONObject(0).getString("motivation"));

        // J35: once paid, the user back later (a new request session) downloads the bill
        JCRSessionFactory.getInstance().closeAllSessions();
        StoreVisit later = new StoreVisit();
        assertEquals("ok ", login(later, email, "secret123"));
        assertEquals(200, later.post("downloadBill", path).getResultCode());
        // The bill comes as a PDF attachment named bill.pdf whose body starts with the PDF header.
        assertEquals("application/pdf", later.response().getContentType());
        assertEquals("attachment; filename=bill.pdf", later.response().getHeader("Content-Disposition"));
        assertTrue(later.response().getContentAsString().startsWith("%PDF"));
    }
}
