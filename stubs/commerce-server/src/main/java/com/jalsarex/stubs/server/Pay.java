// Stands in for the remote sign-in and billing server (/api/pay/...): accounts with a session cookie, addresses, countries from the data file, and transactions that stay unpaid unless test code marks them paid.
package com.jalsarex.stubs.server;

import com.jalsarex.stubs.server.CommerceServer.ApiError;
import com.jalsarex.stubs.server.CommerceServer.Req;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.jalsarex.stubs.server.CommerceServer.blank;
import static com.jalsarex.stubs.server.CommerceServer.copy;
import static com.jalsarex.stubs.server.CommerceServer.iso;
import static com.jalsarex.stubs.server.CommerceServer.list;
import static com.jalsarex.stubs.server.CommerceServer.time;
import static com.jalsarex.stubs.server.CommerceServer.uuid;

public class Pay {

    private static final String[] ADDRESS_FIELDS = {"civility", "firstName", "lastName", "lphone", "road", "road2", "extra",
            "city", "zipCode", "country", "admin1", "admin2"};
    private static final String[] ADDRESS_PARAMS = {"civility", "firstname", "lastname", "lphone", "road", "road2", "extra",
            "city", "zip_code", "country", "admin1", "admin2"};

    private static JSONObject data;
    private static final List<JSONObject> accounts = new ArrayList<JSONObject>();
    private static final Map<String, String> sessions = new HashMap<String, String>();
    private static final Map<String, String> tokens = new HashMap<String, String>();
    private static final Map<String, String> newPasswords = new HashMap<String, String>();
    private static final Map<String, JSONObject> transactions = new java.util.LinkedHashMap<String, JSONObject>();
    private static final Map<String, Long> shippingByCart = new HashMap<String, Long>();

    static void load(JSONObject d) throws Exception {
        data = d;
        accounts.clear();
        accounts.addAll(list(d.getJSONArray("accounts")));
        sessions.clear();
        tokens.clear();
        newPasswords.clear();
        transactions.clear();
        shippingByCart.clear();
    }

    // ---------------------------------------------------------------- hooks for test code only

    /** Marks a transaction paid (the stand-in never does it by itself); false when unknown. */
    public static boolean markPaid(String transactionId) throws Exception {
        synchronized (CommerceServer.class) {
            JSONObject tx = transactions.get(transactionId);
            if (tx != null) {
                tx.put("status", new JSONObject().put("name", "PAYMENT_CONFIRMED"));
            }
            return tx != null;
        }
    }

    /** The e-mail validation token made at sign-up for an account awaiting validation, or null. */
    public static String signupToken(String email) {
        synchronized (CommerceServer.class) {
            for (Map.Entry<String, String> e : tokens.entrySet()) {
                JSONObject account = byUuid(e.getValue());
                if (account != null && account.optString("email").equalsIgnoreCase(email)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    /** The password last sent by send-new-password, or null. */
    public static String newPassword(String email) {
        synchronized (CommerceServer.class) {
            return newPasswords.get(email.toLowerCase());
        }
    }

    // ---------------------------------------------------------------- helpers used by the store

    static boolean isPaid(String transactionId) throws Exception {
        return transactions.containsKey(transactionId) && paid(transactions.get(transactionId));
    }

    private static boolean paid(JSONObject tx) throws Exception {
        return "PAYMENT_CONFIRMED".equals(tx.getJSONObject("status").getString("name"));
    }

    static JSONObject sessionAccount(Req r) {
        String sid = r.cookies.get(CommerceServer.PAY_SESSION_COOKIE);
        return sid == null ? null : byUuid(sessions.get(sid));
    }

    private static JSONObject byUuid(String uuid) {
        for (JSONObject a : accounts) {
            if (a.optString("uuid").equals(uuid)) {
                return a;
            }
        }
        return null;
    }

    /** The account with this e-mail address at this merchant (any merchant when null). */
    static JSONObject byEmail(String merchant, String email) {
        for (JSONObject a : accounts) {
            if ((merchant == null || a.optString("merchant").equals(merchant)) && a.optString("email").equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private static JSONObject merchant(String id, String secret) throws Exception {
        for (JSONObject m : list(data.getJSONArray("merchants"))) {
            if (m.getString("id").equals(id) || m.getString("secret").equals(secret)) {
                return m;
            }
        }
        throw new ApiError(401, "InvalidMerchantAccountException", "unknown merchant");
    }

    private static void startSession(Req r, JSONObject account) throws Exception {
        String sid = uuid().replace("-", "");
        sessions.put(sid, account.getString("uuid"));
        r.setCookie(CommerceServer.PAY_SESSION_COOKIE, sid);
    }

    // ---------------------------------------------------------------- JSON views

    private static JSONObject addressJson(JSONObject a) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : ADDRESS_FIELDS) {
            o.put(k, a.optString(k));
        }
        o.remove("lphone");
        if (blank(a.optString("admin2"))) {
            o.remove("admin2");
        }
        o.put("civility", new JSONObject().put("name", a.optString("civility")));
        o.put("telephone", new JSONObject().put("lphone", a.optString("lphone")).put("phone", a.optString("lphone")));
        return o;
    }

    private static JSONArray shippingJson(JSONObject account) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject s : list(account.optJSONArray("shippingAddresses"))) {
            a.put(new JSONObject().put("uuid", s.getString("uuid")).put("active", s.optBoolean("active"))
                    .put("address", addressJson(s.getJSONObject("address"))));
        }
        return a;
    }

    private static JSONObject userJson(JSONObject a) throws Exception {
        JSONObject address = a.optJSONObject("address");
        JSONObject country = country(address == null ? null : address.optString("country"));
        JSONObject o = new JSONObject().put("uuid", a.getString("uuid")).put("email", a.getString("email"))
                .put("owner", a.getString("merchant")).put("status", new JSONObject().put("name", a.getString("status")))
                .put("civility", new JSONObject().put("name", a.optString("civility")))
                .put("firstName", a.optString("firstName")).put("lastName", a.optString("lastName"))
                .put("birthDate", blank(a.optString("birthDate")) ? "" : a.getString("birthDate") + "T00:00:00Z")
                .put("country", new JSONObject().put("code", country == null ? "" : country.getString("code"))
                        .put("name", country == null ? "" : country.getString("name")))
                .put("shippingAddresses", shippingJson(a));
        if (address != null) {
            o.put("address", addressJson(address));
        }
        return o;
    }

    /** Reads an address from the request parameters and checks it. */
    private static JSONObject addressFrom(Req r) throws Exception {
        JSONObject a = new JSONObject();
        for (int i = 0; i < ADDRESS_FIELDS.length; i++) {
            a.put(ADDRESS_FIELDS[i], r.p(ADDRESS_PARAMS[i], ""));
        }
        if (!a.getString("lphone").matches("[+0-9 ().-]{6,20}")) {
            throw new ApiError(400, "InvalidPhoneNumberException", "invalid phone number " + a.getString("lphone"));
        }
        if (country(a.getString("country")) == null) {
            throw new ApiError(400, "CountryDoesNotExistException", "unknown country " + a.getString("country"));
        }
        if (blank(a.getString("lastName")) || blank(a.getString("road")) || blank(a.getString("city")) || blank(a.getString("zipCode"))) {
            throw new ApiError(400, "InvalidInputException", "incomplete address");
        }
        return a;
    }

    private static JSONObject activeShipping(JSONObject account) throws Exception {
        for (JSONObject s : list(account.optJSONArray("shippingAddresses"))) {
            if (s.optBoolean("active")) {
                return s;
            }
        }
        return null;
    }

    private static JSONObject shippingAddress(JSONObject account, String id) throws Exception {
        for (JSONObject s : list(account.optJSONArray("shippingAddresses"))) {
            if (s.getString("uuid").equals(id)) {
                return s;
            }
        }
        throw new ApiError(404, "AccountAddressDoesNotExistException", "address " + id);
    }

    // ---------------------------------------------------------------- routes

    static Object handle(Req r, int from) throws Exception {
        String[] s = Arrays.copyOfRange(r.seg, from, r.seg.length);
        String a = s.length > 1 ? s[0] + "/" + s[1] : "";
        if (a.startsWith("account/")) {
            return account(r, s[1]);
        }
        if (a.startsWith("country/")) {
            return countries(s);
        }
        if ("backoffice/transactions".equals(a)) {
            return transactionList(r);
        }
        if (a.startsWith("transaction/")) {
            return transaction(r, s);
        }
        throw new ApiError(404, "NotFoundException", "no pay route " + r.method + " " + r.path);
    }

    private static Object account(Req r, String action) throws Exception {
        if ("login".equals(action)) {
            merchant(r.p("merchant_id"), null);
            JSONObject a = byEmail(r.p("merchant_id"), r.p("email", ""));
            if (a == null) {
                throw new ApiError(401, "AccountDoesNotExistException", "no account " + r.p("email"));
            }
            if (a.optInt("failedLogins") >= 5) {
                throw new ApiError(401, "TooManyLoginAttemptsException", "too many attempts");
            }
            if (!a.getString("password").equals(r.p("password"))) {
                a.put("failedLogins", a.optInt("failedLogins") + 1);
                throw new ApiError(401, "InvalidPasswordErrorException", "wrong password");
            }
            if (!"ACTIVE".equals(a.getString("status"))) {
                throw new ApiError(401, "AccountNotConfirmedException", "e-mail address not validated");
            }
            a.put("failedLogins", 0);
            startSession(r, a);
            return userJson(a);
        }
        if ("signup".equals(action)) {
            return signup(r);
        }
        if ("confirm-signup".equals(action)) {
            JSONObject a = byUuid(tokens.remove(r.p("token", "")));
            if (a == null) {
                throw new ApiError(401, "TokenExpiredException", "unknown or used token");
            }
            a.put("status", "ACTIVE");
            startSession(r, a);
            return userJson(a);
        }
        if ("send-new-password".equals(action)) {
            JSONObject a = byEmail(r.p("merchantId", ""), r.p("email", ""));
            if (a == null) {
                throw new ApiError(404, "AccountDoesNotExistException", "no account " + r.p("email"));
            }
            String password = uuid().substring(0, 8);
            a.put("password", password).put("failedLogins", 0);
            newPasswords.put(a.getString("email").toLowerCase(), password);
            System.out.println("[commerce-server] new password for " + a.getString("email") + " sent from "
                    + r.p("fromEmail") + ": " + password);
            return new JSONObject().put("result", true);
        }
        if ("is-valid-account-id".equals(action)) {
            JSONObject m = merchant(r.p("id", ""), null);
            return new JSONObject().put("result", m.getString("storeCode").equals(r.p("storeCode")));
        }
        if ("logout".equals(action)) {
            sessions.remove(r.cookies.get(CommerceServer.PAY_SESSION_COOKIE));
            r.clearCookie(CommerceServer.PAY_SESSION_COOKIE);
            return new JSONObject().put("result", true);
        }
        JSONObject a = sessionAccount(r);
        if (a == null) {
            throw new ApiError(401, "AccountDoesNotExistException", "not signed in");
        }
        if ("profile-info".equals(action)) {
            return new JSONObject().put("account", userJson(a));
        }
        if ("shipping-addresses".equals(action)) {
            return shippingJson(a);
        }
        if ("update-profile-light".equals(action)) {
            if (!blank(r.p("password"))) {
                if (!r.p("password").equals(r.p("password2"))) {
                    throw new ApiError(400, "PasswordsDoNotMatchError", "passwords differ");
                }
                a.put("password", r.p("password"));
            }
            if (!blank(r.p("birthday"))) {
                if (!r.p("birthday").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || time(r.p("birthday")) < 0) {
                    throw new ApiError(400, "InvalidDateFormatException", "bad date " + r.p("birthday"));
                }
                a.put("birthDate", r.p("birthday"));
            }
            a.put("civility", r.p("civility", a.optString("civility"))).put("firstName", r.p("firstname", a.optString("firstName")))
                    .put("lastName", r.p("lastname", a.optString("lastName")));
            return new JSONObject().put("account", userJson(a));
        }
        if ("assign-billing-address".equals(action)) {
            a.put("address", addressFrom(r));
            return addressJson(a.getJSONObject("address"));
        }
        if ("add-shipping-address".equals(action)) {
            JSONObject entry = new JSONObject().put("uuid", uuid()).put("address", addressFrom(r))
                    .put("active", activeShipping(a) == null);
            a.getJSONArray("shippingAddresses").put(entry);
            return new JSONObject().put("uuid", entry.getString("uuid"));
        }
        if ("update-shipping-address".equals(action)) {
            JSONObject entry = shippingAddress(a, r.p("address_id"));
            entry.put("address", addressFrom(r));
            return new JSONObject().put("uuid", entry.getString("uuid"));
        }
        if ("select-shipping-address".equals(action)) {
            JSONObject chosen = shippingAddress(a, r.p("address_id"));
            for (JSONObject s : list(a.getJSONArray("shippingAddresses"))) {
                s.put("active", s == chosen);
            }
            return new JSONObject().put("result", true);
        }
        if ("delete-shipping-address".equals(action)) {
            JSONObject entry = shippingAddress(a, r.p("address_id"));
            JSONArray rest = new JSONArray();
            for (JSONObject s : list(a.getJSONArray("shippingAddresses"))) {
                if (s != entry) {
                    rest.put(s);
                }
            }
            a.put("shippingAddresses", rest);
            if (entry.optBoolean("active") && rest.length() > 0) {
                rest.getJSONObject(0).put("active", true);
            }
            return new JSONObject().put("result", true);
        }
        if ("active-country-state-shipping".equals(action)) {
            JSONObject entry = activeShipping(a);
            JSONObject address = entry != null ? entry.getJSONObject("address") : a.optJSONObject("address");
            if (address == null) {
                throw new ApiError(404, "AccountAddressDoesNotExistException", "no address");
            }
            JSONObject shown = addressJson(address);
            if (entry != null) {
                shown.put("uuid", entry.getString("uuid"));
            }
            return new JSONObject().put("countryCode", address.optString("country")).put("stateCode", address.optString("admin1"))
                    .put("shippingAddress", shown);
        }
        throw new ApiError(404, "NotFoundException", "no account route " + action);
    }

    private static Object signup(Req r) throws Exception {
        JSONObject m = merchant(r.p("merchant_id", ""), null);
        String email = r.p("email", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "InvalidInputException", "invalid e-mail address");
        }
        if (blank(r.p("password"))) {
            throw new ApiError(400, "NoPasswordProvidedError", "no password");
        }
        if (!r.p("password").equals(r.p("password2"))) {
            throw new ApiError(400, "PasswordsDoNotMatchError", "passwords differ");
        }
        if (!blank(r.p("birthday")) && time(r.p("birthday")) < 0) {
            throw new ApiError(400, "InvalidInputException", "bad birth date");
        }
        JSONObject address = addressFrom(r);
        if (byEmail(m.getString("id"), email) != null) {
            throw new ApiError(409, "AccountWithSameEmailAddressAlreadyExistsError", "account exists for " + email);
        }
        boolean validation = m.optBoolean("emailValidation");
        JSONObject a = new JSONObject().put("merchant", m.getString("id")).put("uuid", uuid()).put("email", email)
                .put("password", r.p("password")).put("status", validation ? "WAITING_VALIDATION" : "ACTIVE")
                .put("civility", r.p("civility", "")).put("firstName", r.p("firstname", "")).put("lastName", r.p("lastname", ""))
                .put("birthDate", r.p("birthday", "")).put("address", address).put("shippingAddresses", new JSONArray());
        if (r.flag("withShippingAddress")) {
            a.getJSONArray("shippingAddresses").put(new JSONObject().put("uuid", uuid()).put("active", true).put("address", copy(address)));
        }
        accounts.add(a);
        if (validation) {
            String token = uuid();
            tokens.put(token, a.getString("uuid"));
            System.out.println("[commerce-server] validation link for " + email + ": " + r.p("validation_url") + " token " + token);
        }
        return new JSONObject().put("account", userJson(a));
    }

    // ---------------------------------------------------------------- countries

    private static JSONObject country(String code) throws Exception {
        for (JSONObject c : list(data.getJSONArray("countries"))) {
            if (c.getString("code").equals(code)) {
                return c;
            }
        }
        return null;
    }

    /** A country, state or sub-state by its full code (FR, US.CA, US.CA.037). */
    private static JSONObject place(String code) throws Exception {
        for (JSONObject c : list(data.getJSONArray("countries"))) {
            for (JSONObject st : list(c.getJSONArray("states"))) {
                for (JSONObject sub : list(st.getJSONArray("subStates"))) {
                    if (sub.getString("code").equals(code)) {
                        return sub;
                    }
                }
                if (st.getString("code").equals(code)) {
                    return st;
                }
            }
            if (c.getString("code").equals(code)) {
                return c;
            }
        }
        throw new ApiError(404, "NotFoundException", "no place " + code);
    }

    private static JSONObject codeName(JSONObject o) throws Exception {
        return new JSONObject().put("code", o.getString("code")).put("name", o.getString("name"));
    }

    /** GET country/{country/cc[/admin1|admin2/code], admins1/cc, admins2/stateCode, countries-for-shipping|billing}. */
    private static Object countries(String[] s) throws Exception {
        JSONArray a = new JSONArray();
        if (s[1].startsWith("countries-for-")) {
            for (JSONObject c : list(data.getJSONArray("countries"))) {
                if (c.optBoolean("countries-for-shipping".equals(s[1]) ? "shipping" : "billing")) {
                    a.put(codeName(c));
                }
            }
            return a;
        }
        JSONObject o = place(s[s.length - 1]);
        if ("country".equals(s[1])) {
            return codeName(o);
        }
        for (JSONObject part : list(o.optJSONArray("admins1".equals(s[1]) ? "states" : "subStates"))) {
            a.put(codeName(part));
        }
        return a;
    }

    // ---------------------------------------------------------------- transactions

    private static Object transaction(Req r, String[] s) throws Exception {
        String action = s[1];
        if ("select-shipping".equals(action)) {
            Store.Cart cart = Store.carts.get(r.p("cartKeys", ""));
            if (cart == null) {
                throw new ApiError(404, "NotFoundException", "cart " + r.p("cartKeys"));
            }
            for (JSONObject rate : list(Store.shippingRates(cart))) {
                if (rate.getString("shipmentId").equals(r.p("shipmentId")) && rate.getString("rateId").equals(r.p("rateId"))) {
                    shippingByCart.put(cart.id, rate.getLong("price"));
                    return rate;
                }
            }
            for (JSONObject shipment : list(data.getJSONArray("shipments"))) {
                for (JSONObject rate : list(shipment.getJSONArray("rates"))) {
                    if (shipment.getString("id").equals(r.p("shipmentId")) && rate.getString("id").equals(r.p("rateId"))) {
                        throw new ApiError(400, "ShippingInternationalUnauthorized", "no shipping to " + cart.country);
                    }
                }
            }
            throw new ApiError(404, "NotFoundException", "shipping rate " + r.p("shipmentId") + "/" + r.p("rateId"));
        }
        if ("init".equals(action)) {
            JSONObject m = merchant(null, r.p("merchant_secret", ""));
            long amount;
            try {
                amount = Long.parseLong(r.p("transaction_amount", ""));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "InvalidInputException", "bad amount");
            }
            Object extra = r.p("extra", "");
            String email = "";
            if (((String) extra).startsWith("{")) {
                JSONObject cart = new JSONObject((String) extra);
                Long shipping = shippingByCart.get(cart.optString("cartKeys"));
                if (shipping != null) {
                    cart.put("shippingPrice", shipping).put("finalPrice", cart.optLong("finalPrice") + shipping);
                }
                email = cart.optString("buyer");
                extra = cart;
            }
            JSONObject account = sessionAccount(r);
            email = account != null ? account.getString("email") : email;
            String currencyCode = r.p("currency_code", "EUR");
            JSONObject currency = Store.currency(currencyCode);
            String id = uuid();
            JSONObject tx = new JSONObject().put("uuid", id).put("transactionUUID", id).put("amount", amount)
                    .put("transactionDate", iso(System.currentTimeMillis()))
                    .put("status", new JSONObject().put("name", "WAITING_PAYMENT"))
                    .put("paymentType", new JSONObject().put("name", "CARD"))
                    .put("currency", new JSONObject().put("code", currencyCode).put("fractionDigits", currency == null ? 2 : currency.optInt("fractionDigits", 2)))
                    .put("extra", extra)
                    .put("email", email).put("merchantId", m.getString("id"));
            transactions.put(id, tx);
            return new JSONObject().put("transaction_id", id);
        }
        JSONObject tx = transactions.get(s.length > 2 ? s[2] : r.p("transaction_id", ""));
        if (tx == null) {
            throw new ApiError(404, "NotFoundException", "transaction");
        }
        if ("verify".equals(action)) {
            JSONObject m = merchant(null, r.p("merchant_secret", ""));
            if (!m.getString("id").equals(tx.getString("merchantId"))) {
                throw new ApiError(401, "InvalidMerchantAccountException", "not this merchant's transaction");
            }
            if (!String.valueOf(tx.getLong("amount")).equals(r.p("transaction_amount"))) {
                return new JSONObject().put("result", "error").put("error", "amount differs").put("error_shipment", "");
            }
            return new JSONObject().put("result", paid(tx) ? "success" : "unpaid").put("error_shipment", "");
        }
        if ("download".equals(action)) {
            if (!paid(tx)) {
                throw new ApiError(400, "TransactionNotPaidException", "no bill before payment");
            }
            return bill(tx, r.p("page", "A4"), r.p("langCountry", "fr_FR"));
        }
        throw new ApiError(404, "NotFoundException", "no transaction route " + action);
    }

    private static Object transactionList(Req r) throws Exception {
        long start = time(r.p("start_date", "") + " " + r.p("start_time", "00:00"));
        long end = time(r.p("end_date", "") + " " + r.p("end_time", "23:59"));
        JSONArray a = new JSONArray();
        for (JSONObject tx : transactions.values()) {
            long date = time(tx.getString("transactionDate"));
            if (tx.getString("email").equalsIgnoreCase(r.p("email", ""))
                    && (blank(r.p("transaction_uuid")) || tx.getString("uuid").equals(r.p("transaction_uuid")))
                    && (blank(r.p("amount")) || String.valueOf(tx.getLong("amount")).equals(r.p("amount")))
                    && (blank(r.p("transaction_status")) || tx.getJSONObject("status").getString("name").equals(r.p("transaction_status")))
                    && (start < 0 || date >= start) && (end < 0 || date <= end + 59999)) {
                a.put(copy(tx));
            }
        }
        return a;
    }

    /** A one-page PDF bill listing the transaction and its cart lines. */
    private static byte[] bill(JSONObject tx, String page, String langCountry) throws Exception {
        List<String> lines = new ArrayList<String>();
        lines.add("Bill " + tx.getString("uuid") + " (" + langCountry + ")");
        lines.add("Date " + tx.getString("transactionDate") + "  Customer " + tx.getString("email"));
        JSONObject cart = tx.optJSONObject("extra");
        for (JSONObject item : list(cart == null ? null : cart.optJSONArray("cartItems"))) {
            JSONObject customs = item.getJSONObject("customs");
            lines.add(item.getLong("quantity") + " x " + customs.optString("productName") + " / " + customs.optString("skuName")
                    + "  " + item.getLong("saleTotalEndPrice"));
        }
        if (cart != null) {
            lines.add("Shipping " + cart.optLong("shippingPrice") + "  Reduction " + cart.optLong("reduction"));
        }
        lines.add("Total " + tx.getLong("amount") + " " + tx.getJSONObject("currency").getString("code"));
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 790 Td 14 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String size = "A3".equalsIgnoreCase(page) ? "842 1191" : "595 842";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size + "] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
