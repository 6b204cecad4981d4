// Stands in for the remote store server (/api/store/<storeCode>/...): a working catalogue, carts, coupons, wishlists, comments, searches, facets, history and orders computed in memory from the data file.
package com.jalsarex.stubs.server;

import com.jalsarex.stubs.server.CommerceServer.ApiError;
import com.jalsarex.stubs.server.CommerceServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.jalsarex.stubs.server.CommerceServer.blank;
import static com.jalsarex.stubs.server.CommerceServer.copy;
import static com.jalsarex.stubs.server.CommerceServer.iso;
import static com.jalsarex.stubs.server.CommerceServer.list;
import static com.jalsarex.stubs.server.CommerceServer.time;
import static com.jalsarex.stubs.server.CommerceServer.uuid;

class Store {

    private static final String[] FACETS = {"category", "brand", "features", "prices", "tags", "notations", "variations"};
    private static final String[] MULTI = {"multiCategory", "multiBrand", "multiFeatures", "multiPrices", "multiTag", "multiNotation", "multiVariations"};

    private static JSONObject data;
    private static final Map<Long, JSONObject> products = new LinkedHashMap<Long, JSONObject>();
    private static final Map<Long, JSONObject> skus = new LinkedHashMap<Long, JSONObject>();
    private static final Map<Long, JSONObject> skuProduct = new HashMap<Long, JSONObject>();
    private static final Map<Long, JSONObject> categories = new LinkedHashMap<Long, JSONObject>();
    private static final Map<Long, JSONObject> brands = new LinkedHashMap<Long, JSONObject>();
    private static final Map<Long, JSONObject> tags = new LinkedHashMap<Long, JSONObject>();
    private static final Map<Long, JSONObject> promotions = new LinkedHashMap<Long, JSONObject>();
    static final Map<String, Cart> carts = new HashMap<String, Cart>();
    private static final Map<String, String> cartOfTracking = new HashMap<String, String>();
    private static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private static final Map<String, LinkedList<Long>> history = new HashMap<String, LinkedList<Long>>();
    private static final Map<String, JSONObject> wishlistLists = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, Set<String>> commentRaters = new HashMap<String, Set<String>>();

    static class Cart {
        String id = uuid();
        String tracking;
        String validateUuid = "";
        String country;
        String state;
        String buyer;
        final List<Line> lines = new ArrayList<Line>();
        final List<String> coupons = new ArrayList<String>();
    }

    static class Line {
        String id = uuid();
        long productId;
        long skuId;
        int quantity;
        long date = -1;
        JSONArray registered = new JSONArray();
    }

    static class Order {
        JSONObject cart;
        final String delivery = uuid();
        final Map<String, JSONArray> returns = new HashMap<String, JSONArray>();
    }

    static void load(JSONObject d) throws Exception {
        data = d;
        products.clear();
        skus.clear();
        skuProduct.clear();
        for (JSONObject p : list(d.getJSONArray("products"))) {
            products.put(p.getLong("id"), p);
            for (JSONObject s : list(p.getJSONArray("skus"))) {
                skus.put(s.getLong("id"), s);
                skuProduct.put(s.getLong("id"), p);
                s.put("initialStock", s.optLong("stock"));
            }
        }
        index(d.getJSONArray("categories"), categories);
        index(d.getJSONArray("brands"), brands);
        index(d.getJSONArray("tags"), tags);
        index(d.getJSONArray("promotions"), promotions);
        carts.clear();
        cartOfTracking.clear();
        orders.clear();
        history.clear();
        wishlistLists.clear();
        commentRaters.clear();
    }

    private static void index(JSONArray a, Map<Long, JSONObject> m) throws Exception {
        m.clear();
        for (JSONObject o : list(a)) {
            m.put(o.getLong("id"), o);
        }
    }

    static String storeCode() {
        return data.optString("storeCode");
    }

    static Object handle(Req r, int from) throws Exception {
        String[] s = Arrays.copyOfRange(r.seg, from, r.seg.length);
        String a = s.length > 0 ? s[0] : "";
        switch (a) {
            case "cart":
                return cart(r, s);
            case "products":
                return products(r, s);
            case "skus":
                if (s.length == 1) {
                    return search(r, true);
                }
                return skuJson(find(skus, s[1], "sku"));
            case "facets":
                return facets(r, s.length > 1 && "skus".equals(s[1]));
            case "brands":
                return brands(r, s);
            case "categories":
                return categories(r, s);
            case "tags":
                return tags(r, s);
            case "promotions":
                return promotionsList(r, s);
            case "countries":
                return listOrOne(s, "code");
            case "currencies":
                return listOrOne(s, "currencyCode");
            case "history":
                return historyList(r);
            case "learning":
                if (s.length == 3 && "cooccurrence".equals(s[2])) {
                    return cooccurrence(Long.parseLong(s[1]));
                }
                break;
            case "wishlists":
                return wishlists(r, s);
            case "backoffice":
                if (s.length >= 3 && "cartDetails".equals(s[1])) {
                    return orderDetails(r, s);
                }
                break;
            default:
        }
        throw new ApiError(404, "NotFoundException", "no store route " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------- carts

    private static Cart cartFor(Req r) throws Exception {
        String tracking = r.cookies.get(CommerceServer.TRACKING_COOKIE);
        if (blank(tracking)) {
            tracking = uuid();
            r.setCookie(CommerceServer.TRACKING_COOKIE, tracking);
        }
        Cart c = carts.get(cartOfTracking.get(tracking));
        if (c == null) {
            c = new Cart();
            c.tracking = tracking;
            carts.put(c.id, c);
            cartOfTracking.put(tracking, c.id);
        }
        if (!blank(r.p("country"))) {
            c.country = r.p("country");
            c.state = r.p("state");
        }
        return c;
    }

    private static Object cart(Req r, String[] s) throws Exception {
        Cart c = cartFor(r);
        String m = r.method;
        if (s.length == 1 && "GET".equals(m)) {
            return cartJson(c);
        }
        if (s.length == 2 && "items".equals(s[1]) && "POST".equals(m)) {
            addItem(c, r.body);
            return cartJson(c);
        }
        if (s.length == 3 && "item".equals(s[1])) {
            Line line = null;
            for (Line l : c.lines) {
                if (l.id.equals(s[2])) {
                    line = l;
                }
            }
            if (line == null) {
                throw new ApiError(404, "NotFoundException", "cart item " + s[2]);
            }
            release(c);
            int q = "DELETE".equals(m) ? 0 : r.body.getInt("quantity");
            if (q <= 0) {
                c.lines.remove(line);
            } else {
                checkLine(line, q, 0);
                line.quantity = q;
                while (line.registered.length() > q) {
                    line.registered = CommerceServer.without(line.registered, line.registered.length() - 1);
                }
            }
            return cartJson(c);
        }
        if (s.length == 3 && "coupons".equals(s[1])) {
            return coupon(c, s[2], "POST".equals(m));
        }
        if (s.length == 2 && "list-shipping-prices".equals(s[1])) {
            Cart target = carts.get(r.p("cartKeys", ""));
            if (target == null) {
                throw new ApiError(404, "NotFoundException", "cart " + r.p("cartKeys"));
            }
            JSONArray rates = shippingRates(target);
            if (rates.length() == 0) {
                throw new ApiError(400, "ShippingInternationalUnauthorized", "no shipping to " + target.country);
            }
            return rates;
        }
        if (s.length == 3 && "payment".equals(s[1]) && "POST".equals(m)) {
            return payment(c, s[2], r.body);
        }
        throw new ApiError(404, "NotFoundException", "no cart route " + m + " " + r.path);
    }

    private static void addItem(Cart c, JSONObject cmd) throws Exception {
        JSONObject sku = find(skus, cmd.optString("skuId"), "sku");
        JSONObject p = skuProduct.get(sku.getLong("id"));
        int q = cmd.optInt("quantity", 1);
        long date = -1;
        String calendar = p.optString("calendarType");
        if ("DATE_ONLY".equals(calendar) || "DATE_TIME".equals(calendar)) {
            date = time(cmd.optString("dateTime"));
            if (date < 0) {
                throw new ApiError(400, "DateIsNullException", "a date is needed for " + p.getString("code"));
            }
            if (!saleable(p, date)) {
                throw new ApiError(400, "UnsaleableDateException", "not on sale at " + iso(date));
            }
        }
        JSONArray registered = cmd.optJSONArray("registeredCartItems");
        registered = registered != null ? registered : new JSONArray();
        release(c);
        Line line = null;
        for (Line l : c.lines) {
            if (l.skuId == sku.getLong("id") && l.date == date) {
                line = l;
            }
        }
        boolean fresh = line == null;
        if (fresh) {
            line = new Line();
            line.productId = p.getLong("id");
            line.skuId = sku.getLong("id");
            line.date = date;
        }
        checkLine(line, line.quantity + q, Math.min(q, registered.length()));
        if (fresh) {
            c.lines.add(line);
        }
        line.quantity += q;
        for (int i = 0; i < registered.length() && i < q; i++) {
            line.registered.put(copy(registered.getJSONObject(i)).put("id", uuid()));
        }
    }

    private static boolean saleable(JSONObject p, long date) throws Exception {
        List<JSONObject> periods = list(p.optJSONArray("datePeriods"));
        for (JSONObject period : periods) {
            if (date >= time(period.getString("startDate")) && date <= time(period.getString("endDate"))) {
                return true;
            }
        }
        return periods.isEmpty();
    }

    private static void checkLine(Line line, int q, int newRegistered) throws Exception {
        JSONObject sku = skus.get(line.skuId);
        long min = sku.optLong("minOrder", 1);
        long max = sku.optLong("maxOrder", -1);
        if (q < min || (max >= 0 && q > max)) {
            throw new ApiError(400, "MinMaxQuantityException", min + "|" + max);
        }
        if (q > available(sku)) {
            throw new ApiError(400, "InsufficientStockCartItemException", "stock of " + sku.getString("code"));
        }
        if (skuProduct.get(sku.getLong("id")).optBoolean("registration") && line.registered.length() + newRegistered < q) {
            throw new ApiError(400, "NotEnoughRegisteredCartItemException", (line.registered.length() + newRegistered) + " registered for " + q);
        }
    }

    private static long available(JSONObject sku) {
        if (sku.optBoolean("stockUnlimited") || sku.optBoolean("stockOutSelling")) {
            return Long.MAX_VALUE;
        }
        return sku.optLong("stock");
    }

    private static JSONObject coupon(String code) {
        for (JSONObject p : promotions.values()) {
            if (p.optBoolean("coupon") && p.optString("code").equalsIgnoreCase(code)) {
                return p;
            }
        }
        return null;
    }

    private static Object coupon(Cart c, String code, boolean add) throws Exception {
        JSONObject promo = coupon(code);
        if (!add) {
            if (promo == null || !c.coupons.remove(promo.getString("code"))) {
                throw new ApiError(404, "NotFoundException", "coupon " + code + " not in cart");
            }
            return cartJson(c);
        }
        if (promo == null || !active(promo)) {
            throw new ApiError(404, "NotFoundException", "coupon " + code);
        }
        if (c.coupons.contains(promo.getString("code"))) {
            throw new ApiError(409, "DuplicateException", "coupon " + code + " already applied");
        }
        if (promo.optLong("stock") <= 0) {
            throw new ApiError(400, "InsufficientStockCouponException", "coupon " + code + " used up");
        }
        if (blank(c.validateUuid)) {
            checkStock(c, "InsufficientStockCartItemException");
        }
        c.coupons.add(promo.getString("code"));
        return cartJson(c);
    }

    private static Object payment(Cart c, String step, JSONObject body) throws Exception {
        if ("prepare".equals(step)) {
            if (c.lines.isEmpty()) {
                throw new ApiError(400, "EmptyCartException", "the cart is empty");
            }
            release(c);
            checkStock(c, "InsufficientStockException");
            hold(c, -1);
            c.validateUuid = uuid();
            c.country = body.optString("country", c.country);
            c.state = body.optString("state", null);
            c.buyer = body.optString("buyer", null);
            JSONObject currency = currency(body.optString("currency", "EUR"));
            currency = currency != null ? currency : data.getJSONArray("currencies").getJSONObject(0);
            JSONObject cart = cartJson(c);
            JSONObject extra = transactionExtra(c, cart);
            return new JSONObject().put("amount", Math.round(cart.getLong("finalPrice") * currency.getDouble("currencyRate") * Math.pow(10, currency.optInt("fractionDigits", 2))))
                    .put("currencyCode", currency.getString("currencyCode"))
                    .put("currencyRate", currency.getDouble("currencyRate"))
                    .put("transactionExtra", extra).put("cartProvider", storeCode()).put("cartKeys", c.id);
        }
        if ("cancel".equals(step)) {
            release(c);
            return cartJson(c);
        }
        if (blank(c.validateUuid)) {
            throw new ApiError(400, "CartNotValidatedException", "prepare the cart first");
        }
        String tx = body.optString("transactionUuid");
        if ("linkToTransaction".equals(step)) {
            return cartJson(c);
        }
        if ("commit".equals(step)) {
            if (!Pay.isPaid(tx)) {
                throw new ApiError(400, "PaymentNotConfirmedException", "transaction " + tx + " is not paid");
            }
            Order o = new Order();
            o.cart = cartJson(c);
            orders.put(tx, o);
            for (Line l : c.lines) {
                JSONObject p = products.get(l.productId);
                p.put("nbSales", p.optLong("nbSales") + l.quantity);
            }
            for (String code : c.coupons) {
                coupon(code).put("stock", coupon(code).optLong("stock") - 1);
            }
            carts.remove(c.id);
            cartOfTracking.remove(c.tracking);
            return o.cart;
        }
        throw new ApiError(404, "NotFoundException", "payment step " + step);
    }

    private static void checkStock(Cart c, String errorType) {
        for (Line l : c.lines) {
            if (l.quantity > available(skus.get(l.skuId))) {
                throw new ApiError(400, errorType, "stock of sku " + l.skuId);
            }
        }
    }

    /** Gives back the stock a prepared cart holds and makes it editable again. */
    private static void release(Cart c) throws Exception {
        if (!blank(c.validateUuid)) {
            hold(c, 1);
        }
        c.validateUuid = "";
    }

    /** Moves the cart's quantities out of (sign -1) or back into (sign 1) the counted stocks. */
    private static void hold(Cart c, int sign) throws Exception {
        for (Line l : c.lines) {
            JSONObject sku = skus.get(l.skuId);
            if (available(sku) != Long.MAX_VALUE) {
                sku.put("stock", sku.optLong("stock") + sign * l.quantity);
            }
        }
    }

    static JSONArray shippingRates(Cart c) throws Exception {
        long count = 0;
        for (Line l : c.lines) {
            count += l.quantity;
        }
        JSONArray result = new JSONArray();
        for (JSONObject shipment : list(data.getJSONArray("shipments"))) {
            for (JSONObject rate : list(shipment.getJSONArray("rates"))) {
                if (rate.getJSONArray("countries").toString().contains("\"" + c.country + "\"")) {
                    result.put(new JSONObject().put("id", shipment.getString("id") + "_-_" + rate.getString("id"))
                            .put("shipmentId", shipment.getString("id")).put("rateId", rate.getString("id"))
                            .put("name", shipment.getString("name")).put("rateName", rate.getString("name"))
                            .put("price", rate.getLong("price") + rate.getLong("perItem") * count));
                }
            }
        }
        return result;
    }

    private static double taxRate(JSONObject p, String country, String state) throws Exception {
        double rate = 0;
        for (JSONObject t : list(p.optJSONArray("taxRates"))) {
            if (t.getString("countryCode").equals(country)) {
                if (blank(t.optString("stateCode"))) {
                    rate = rate == 0 ? t.getDouble("rate") : rate;
                } else if (t.getString("stateCode").equals(state)) {
                    rate = t.getDouble("rate");
                }
            }
        }
        return rate;
    }

    private static long withTax(long amount, double rate) {
        return Math.round(amount * (1 + rate / 100));
    }

    static JSONObject cartJson(Cart c) throws Exception {
        JSONArray items = new JSONArray();
        long count = 0;
        long price = 0;
        long endPrice = 0;
        for (Line l : c.lines) {
            JSONObject p = products.get(l.productId);
            JSONObject sku = skus.get(l.skuId);
            double rate = taxRate(p, c.country, c.state);
            long unit = sku.getLong("price");
            long sale = salePrice(p, sku);
            JSONObject it = new JSONObject().put("id", l.id).put("productId", String.valueOf(l.productId))
                    .put("skuId", String.valueOf(l.skuId)).put("quantity", l.quantity)
                    .put("productName", p.getString("name")).put("skuName", sku.getString("name"))
                    .put("code", sku.getString("code")).put("xtype", p.optString("xtype"))
                    .put("calendarType", p.optString("calendarType")).put("tax", rate)
                    .put("price", unit).put("endPrice", withTax(unit, rate))
                    .put("totalPrice", unit * l.quantity).put("totalEndPrice", withTax(unit, rate) * l.quantity)
                    .put("salePrice", sale).put("saleEndPrice", withTax(sale, rate))
                    .put("saleTotalPrice", sale * l.quantity).put("saleTotalEndPrice", withTax(sale, rate) * l.quantity);
            if (l.date >= 0) {
                it.put("startDate", iso(l.date)).put("endDate", iso(l.date + ("DATE_ONLY".equals(p.optString("calendarType")) ? 86399000L : 3600000L)));
            }
            if (l.registered.length() > 0) {
                it.put("registeredCartItemVOs", l.registered).put("registeredCartItems", l.registered);
            }
            items.put(it);
            count += l.quantity;
            price += sale * l.quantity;
            endPrice += withTax(sale, rate) * l.quantity;
        }
        JSONArray coupons = new JSONArray();
        long reduction = 0;
        for (String code : c.coupons) {
            JSONObject promo = coupon(code);
            long base = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject p = products.get(c.lines.get(i).productId);
                if (blank(promo.optString("categoryPath")) || inCategory(p, promo.getString("categoryPath"))) {
                    base += items.getJSONObject(i).getLong("saleTotalEndPrice");
                }
            }
            long off = promo.has("percent") ? Math.round(base * promo.getDouble("percent") / 100) : Math.min(base, promo.optLong("amount"));
            reduction += off;
            JSONObject cj = promoJson(promo).put("promotion", true).put("price", off);
            coupons.put(cj);
        }
        return new JSONObject().put("id", c.id).put("validateUuid", c.validateUuid).put("count", count)
                .put("price", price).put("endPrice", endPrice).put("reduction", reduction)
                .put("finalPrice", endPrice - reduction).put("cartItemVOs", items).put("coupons", coupons)
                .put("country", c.country == null ? "" : c.country);
    }

    /** The cart as the pay server keeps it: the store's item view (cartItemVOs) and the billing view (cartItems with customs). */
    private static JSONObject transactionExtra(Cart c, JSONObject cart) throws Exception {
        JSONArray lines = new JSONArray();
        JSONArray vos = cart.getJSONArray("cartItemVOs");
        for (int i = 0; i < vos.length(); i++) {
            JSONObject vo = vos.getJSONObject(i);
            JSONObject customs = new JSONObject();
            for (String k : new String[] {"productId", "xtype", "calendarType", "skuId", "productName", "skuName", "startDate", "endDate"}) {
                if (vo.has(k)) {
                    customs.put(k, vo.get(k));
                }
            }
            JSONObject line = new JSONObject().put("id", vo.getString("id")).put("customs", customs)
                    .put("registeredCartItems", vo.has("registeredCartItems") ? vo.get("registeredCartItems") : new JSONArray());
            for (String k : new String[] {"quantity", "price", "salePrice", "endPrice", "saleEndPrice", "totalPrice",
                    "saleTotalPrice", "totalEndPrice", "saleTotalEndPrice", "tax"}) {
                line.put(k, vo.get(k));
            }
            lines.put(line);
        }
        return new JSONObject().put("count", cart.getLong("count")).put("price", cart.getLong("price"))
                .put("endPrice", cart.getLong("endPrice")).put("reduction", cart.getLong("reduction"))
                .put("shippingPrice", 0).put("finalPrice", cart.getLong("finalPrice"))
                .put("cartItemVOs", vos).put("cartItems", lines).put("cartKeys", c.id).put("buyer", c.buyer == null ? "" : c.buyer);
    }

    private static Object orderDetails(Req r, String[] s) throws Exception {
        Order o = orders.get(s[2]);
        if (o == null) {
            throw new ApiError(404, "NotFoundException", "order " + s[2]);
        }
        if (s.length == 4 && "POST".equals(r.method)) {
            JSONObject line = null;
            JSONArray items = o.cart.getJSONArray("cartItemVOs");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("id").equals(s[3])) {
                    line = items.getJSONObject(i);
                }
            }
            if (line == null) {
                throw new ApiError(404, "NotFoundException", "order item " + s[3]);
            }
            JSONArray returns = o.returns.containsKey(s[3]) ? o.returns.get(s[3]) : new JSONArray();
            long returned = 0;
            for (JSONObject ret : list(returns)) {
                returned += ret.getLong("quantity");
            }
            long q = r.body.optLong("quantity");
            if (q <= 0 || returned + q > line.getLong("quantity")) {
                throw new ApiError(400, "InvalidQuantityException", "cannot return " + q);
            }
            long now = System.currentTimeMillis();
            JSONObject detail = new JSONObject().put("uuid", uuid()).put("dateCreated", now).put("lastUpdated", now)
                    .put("motivation", r.body.optString("motivation")).put("status", "RETURN_ASKED");
            returns.put(new JSONObject().put("dateCreated", now).put("lastUpdated", now)
                    .put("quantity", q).put("refunded", 0).put("totalRefundeded", 0).put("status", "RETURN_ASKED")
                    .put("boReturns", new JSONArray().put(detail)));
            o.returns.put(s[3], returns);
            return new JSONObject().put("result", true);
        }
        JSONArray items = new JSONArray();
        for (JSONObject vo : list(o.cart.getJSONArray("cartItemVOs"))) {
            items.put(new JSONObject().put("uuid", vo.getString("id")).put("code", vo.getString("code"))
                    .put("quantity", vo.getLong("quantity"))
                    .put("principal", new JSONObject().put("product", new JSONObject().put("id", vo.getString("productId"))))
                    .put("bODelivery", new JSONObject().put("uuid", o.delivery).put("status", "NOT_STARTED").put("tracking", ""))
                    .put("bOReturnedItems", o.returns.containsKey(vo.getString("id")) ? o.returns.get(vo.getString("id")) : new JSONArray()));
        }
        return new JSONObject().put("cartItems", items);
    }

    // ---------------------------------------------------------------- catalogue

    /** The entry of m with the numeric id, else a 404 naming what. */
    private static JSONObject find(Map<Long, JSONObject> m, String id, String what) {
        JSONObject o = id != null && id.matches("[0-9]+") ? m.get(Long.parseLong(id)) : null;
        if (o == null) {
            throw new ApiError(404, "NotFoundException", what + " " + id);
        }
        return o;
    }


    private static boolean active(JSONObject promo) throws Exception {
        long now = System.currentTimeMillis();
        return promo.optBoolean("active") && time(promo.optString("startDate")) <= now && now <= time(promo.optString("endDate"));
    }

    private static JSONObject activePromotion(JSONObject p) throws Exception {
        JSONObject promo = p.has("promotionId") ? promotions.get(p.getLong("promotionId")) : null;
        return promo != null && active(promo) ? promo : null;
    }

    private static long salePrice(JSONObject p, JSONObject sku) throws Exception {
        boolean sale = sku.has("salePrice") && (!p.has("promotionId") || activePromotion(p) != null);
        return sale ? sku.getLong("salePrice") : sku.getLong("price");
    }

    private static long minSalePrice(JSONObject p, List<JSONObject> some) throws Exception {
        long min = Long.MAX_VALUE;
        for (JSONObject sku : some) {
            min = Math.min(min, salePrice(p, sku));
        }
        return min == Long.MAX_VALUE ? 0 : min;
    }

    private static List<JSONObject> tagsOf(JSONObject p) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; i < p.getJSONArray("tags").length(); i++) {
            l.add(tags.get(p.getJSONArray("tags").getLong(i)));
        }
        return l;
    }

    private static boolean inCategory(JSONObject p, String path) {
        JSONObject cat = categories.get(p.optLong("categoryId"));
        String own = cat == null ? "" : cat.optString("path");
        return own.equals(path) || own.startsWith(path + "/");
    }

    private static void langs(JSONObject from, JSONObject to) throws Exception {
        for (Iterator<?> it = from.keys(); it.hasNext(); ) {
            String k = (String) it.next();
            if (k.length() == 2 && from.optJSONObject(k) != null) {
                to.put(k, copy(from.getJSONObject(k)));
            }
        }
    }

    private static JSONObject promoJson(JSONObject promo) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"id", "code", "startDate", "endDate", "description", "name", "pastille", "categoryPath"}) {
            o.put(k, promo.opt(k));
        }
        langs(promo, o);
        return o.put("active", active(promo));
    }

    private static JSONObject skuJson(JSONObject sku) throws Exception {
        JSONObject p = skuProduct.get(sku.getLong("id"));
        JSONObject o = new JSONObject().put("id", sku.getLong("id")).put("code", sku.getString("code"))
                .put("name", sku.getString("name")).put("description", sku.optString("description"))
                .put("price", sku.getLong("price")).put("minOrder", sku.optLong("minOrder", 1))
                .put("maxOrder", sku.optLong("maxOrder", -1)).put("startDate", p.optString("startDate"))
                .put("xprivate", false).put("resources", new JSONArray())
                .put("product", new JSONObject().put("id", p.getLong("id")));
        if (salePrice(p, sku) != sku.getLong("price")) {
            o.put("salePrice", salePrice(p, sku));
        }
        JSONObject promo = activePromotion(p);
        o.put("promotions", promo == null ? new JSONArray() : new JSONArray().put(promoJson(promo)));
        for (int v = 1; v <= 3; v++) {
            if (sku.has("variation" + v)) {
                o.put("variation" + v, copy(sku.getJSONObject("variation" + v)).put("hide", false));
            }
        }
        langs(sku, o);
        return o;
    }

    private static JSONObject notations(JSONObject p) throws Exception {
        long[] n = new long[6];
        long sum = 0;
        List<JSONObject> comments = list(p.optJSONArray("comments"));
        for (JSONObject c : comments) {
            int v = Math.max(1, Math.min(5, c.optInt("notation")));
            n[v]++;
            sum += v;
        }
        JSONObject o = new JSONObject().put("nbPosts", comments.size())
                .put("average", comments.isEmpty() ? 0.0 : (double) sum / comments.size());
        for (int i = 1; i <= 5; i++) {
            o.put("notation_" + i, n[i]);
        }
        return o;
    }

    static JSONObject productJson(JSONObject p, boolean detail) throws Exception {
        List<JSONObject> own = list(p.getJSONArray("skus"));
        long minPrice = Long.MAX_VALUE;
        long maxPrice = 0;
        long maxSale = 0;
        boolean inStock = false;
        for (JSONObject sku : own) {
            minPrice = Math.min(minPrice, sku.getLong("price"));
            maxPrice = Math.max(maxPrice, sku.getLong("price"));
            maxSale = Math.max(maxSale, salePrice(p, sku));
            inStock |= available(sku) > 0;
        }
        JSONObject o = new JSONObject();
        for (String k : new String[] {"id", "code", "xtype", "calendarType", "name", "description", "keywords", "picture",
                "smallPicture", "dateCreated", "lastUpdated", "startDate"}) {
            o.put(k, p.opt(k));
        }
        langs(p, o);
        o.put("hide", p.optBoolean("hide")).put("featured", p.optBoolean("featured")).put("nbSales", p.optLong("nbSales"))
                .put("price", minPrice).put("salePrice", minSalePrice(p, own)).put("minPrice", minPrice).put("maxPrice", maxPrice)
                .put("minSalePrice", minSalePrice(p, own)).put("maxSalePrice", maxSale).put("stockAvailable", inStock)
                .put("taxRate", new JSONObject().put("localTaxRates", p.optJSONArray("taxRates")))
                .put("notations", notations(p));
        JSONObject cat = categories.get(p.optLong("categoryId"));
        if (cat != null) {
            o.put("category", new JSONObject().put("id", cat.getLong("id")).put("path", cat.getString("path")));
        }
        JSONObject brand = brands.get(p.optLong("brandId"));
        if (brand != null) {
            o.put("brand", new JSONObject().put("id", brand.getLong("id")).put("name", brand.getString("name")));
        }
        JSONArray tagList = new JSONArray();
        for (JSONObject tag : tagsOf(p)) {
            tagList.put(new JSONObject().put("id", tag.getLong("id")).put("name", tag.getString("name")));
        }
        o.put("tags", tagList);
        JSONObject promo = activePromotion(p);
        o.put("promotions", promo == null ? new JSONArray() : new JSONArray().put(promoJson(promo)));
        if (promo != null) {
            o.put("promotion", promoJson(promo));
        }
        if (detail) {
            JSONArray skuList = new JSONArray();
            JSONArray stocks = new JSONArray();
            for (JSONObject sku : own) {
                skuList.put(skuJson(sku));
                stocks.put(new JSONObject().put("id", sku.getLong("id")).put("uuid", "stock-" + sku.getLong("id"))
                        .put("calendarType", p.optString("calendarType")).put("initialStock", sku.optLong("initialStock"))
                        .put("stock", sku.optLong("stock")).put("startDate", p.optString("startDate"))
                        .put("stockDisplay", true).put("stockOutSelling", sku.optBoolean("stockOutSelling"))
                        .put("stockUnlimited", sku.optBoolean("stockUnlimited")).put("availabilityDate", "")
                        .put("stockByDateTime", new JSONArray()));
            }
            o.put("skus", skuList).put("stocks", stocks).put("intraDayPeriods", new JSONArray())
                    .put("datePeriods", p.has("datePeriods") ? p.get("datePeriods") : new JSONArray())
                    .put("features", p.optJSONArray("features")).put("properties", p.optJSONArray("properties"))
                    .put("resources", p.optJSONArray("resources"));
        }
        return o;
    }

    private static Object products(Req r, String[] s) throws Exception {
        if (s.length == 1) {
            return search(r, false);
        }
        if ("compare".equals(s[1])) {
            return compare(r.p("ids", ""));
        }
        JSONObject p = find(products, s[1], "product");
        if (s.length == 2) {
            String tracking = r.cookies.get(CommerceServer.TRACKING_COOKIE);
            if (r.flag("historize") && !blank(tracking)) {
                LinkedList<Long> visits = history.containsKey(tracking) ? history.get(tracking) : new LinkedList<Long>();
                visits.remove(Long.valueOf(p.getLong("id")));
                visits.addFirst(p.getLong("id"));
                history.put(tracking, visits);
            }
            return productJson(p, true);
        }
        if ("skus".equals(s[2])) {
            JSONArray a = new JSONArray();
            for (JSONObject sku : list(p.getJSONArray("skus"))) {
                a.put(skuJson(sku));
            }
            return a;
        }
        if ("suggestions".equals(s[2])) {
            JSONArray a = new JSONArray();
            for (JSONObject sug : list(p.optJSONArray("suggestions"))) {
                JSONObject o = productJson(products.get(sug.getLong("productId")), true);
                o.put("id", sug.getString("id")).put("productId", sug.getLong("productId"))
                        .put("position", sug.optLong("position")).put("discount", sug.optString("discount"))
                        .put("required", sug.optBoolean("required"));
                if (s.length == 4 && s[3].equals(sug.getString("id"))) {
                    return o;
                }
                a.put(o);
            }
            if (s.length == 4) {
                throw new ApiError(404, "NotFoundException", "suggestion " + s[3]);
            }
            return a;
        }
        if ("comments".equals(s[2])) {
            return comments(r, p, s.length == 4 ? s[3] : null);
        }
        throw new ApiError(404, "NotFoundException", "no product route " + r.path);
    }

    private static Object compare(String ids) throws Exception {
        List<JSONObject> ps = new ArrayList<JSONObject>();
        JSONArray idList = new JSONArray();
        for (String id : ids.split(",")) {
            if (!blank(id)) {
                ps.add(find(products, id.trim(), "product"));
                idList.put(id.trim());
            }
        }
        Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
        for (int i = 0; i < ps.size(); i++) {
            JSONObject p = ps.get(i);
            JSONObject brand = brands.get(p.optLong("brandId"));
            cell(rows, ps.size(), "Brand", null, i, brand == null ? "" : brand.getString("name"), null);
            cell(rows, ps.size(), "Price", null, i, String.valueOf(minSalePrice(p, list(p.getJSONArray("skus")))), null);
            for (JSONObject f : list(p.optJSONArray("features"))) {
                cell(rows, ps.size(), f.getString("name"), loc(f, "name", "fr"), i, f.getString("value"), loc(f, "value", "fr"));
            }
        }
        return new JSONObject().put("ids", idList).put("result", new JSONArray(rows.values()));
    }

    /** Sets product i's value in the row named label ({label, fr?, values:[{value, fr?}] with "" where a product has none}). */
    private static void cell(Map<String, JSONObject> rows, int n, String label, String labelFr, int i, String value, String valueFr) throws Exception {
        JSONObject row = rows.get(label);
        if (row == null) {
            JSONArray values = new JSONArray();
            for (int j = 0; j < n; j++) {
                values.put(new JSONObject().put("value", ""));
            }
            row = new JSONObject().put("label", label).put("fr", labelFr).put("values", values);
            rows.put(label, row);
        }
        row.getJSONArray("values").put(i, new JSONObject().put("value", value).put("fr", valueFr));
    }

    // ---------------------------------------------------------------- comments

    private static Object comments(Req r, JSONObject p, String key) throws Exception {
        JSONArray all = p.getJSONArray("comments");
        JSONObject found = null;
        int index = -1;
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.getString("id").equals(key) || c.getString("externalCode").equals(key)) {
                found = c;
                index = i;
            }
        }
        if (key == null && "GET".equals(r.method)) {
            return new JSONObject().put("list", all);
        }
        if (key != null && found == null) {
            throw new ApiError(404, "CommentNotFoundException", "comment " + key);
        }
        if ("GET".equals(r.method)) {
            return found;
        }
        String[] author = author(r);
        if (key == null) {
            JSONObject b = r.body;
            for (JSONObject c : list(all)) {
                if (c.getString("id").equals(b.optString("id")) || c.getString("externalCode").equals(b.optString("externalCode"))) {
                    throw new ApiError(409, "CommentAlreadyExistsException", "comment " + b.optString("externalCode"));
                }
            }
            JSONObject c = new JSONObject().put("id", b.optString("id", CommerceServer.uuid()))
                    .put("externalCode", b.optString("externalCode")).put("subject", b.optString("subject"))
                    .put("comment", b.optString("comment")).put("notation", b.optInt("notation", 3)).put("useful", 0)
                    .put("notuseful", 0).put("surname", author[1]).put("userId", author[0])
                    .put("created", iso(System.currentTimeMillis()));
            all.put(c);
            return c;
        }
        if ("POST".equals(r.method)) {
            Set<String> raters = commentRaters.containsKey(found.getString("id")) ? commentRaters.get(found.getString("id")) : new HashSet<String>();
            if (!raters.add(author[0])) {
                throw new ApiError(409, "AlreadyNotedException", "already rated");
            }
            commentRaters.put(found.getString("id"), raters);
            String field = r.body.optInt("note") > 0 ? "useful" : "notuseful";
            found.put(field, found.optInt(field) + 1);
            return found;
        }
        if (!author[0].equals(found.optString("userId"))) {
            throw new ApiError(401, "NotAuthorizedException", "not the author");
        }
        if ("PUT".equals(r.method)) {
            found.put("notation", r.body.optInt("notation", found.optInt("notation")))
                    .put("subject", r.body.optString("subject", found.optString("subject")))
                    .put("comment", r.body.optString("comment", found.optString("comment")));
            return found;
        }
        p.put("comments", CommerceServer.without(all, index));
        return new JSONObject().put("result", true);
    }

    /** The signed-in pay account, else the tracking id: {userId, surname}. */
    private static String[] author(Req r) throws Exception {
        JSONObject account = Pay.sessionAccount(r);
        if (account != null) {
            return new String[] {account.getString("uuid"), account.optString("firstName")};
        }
        String tracking = r.cookies.get(CommerceServer.TRACKING_COOKIE);
        if (blank(tracking)) {
            throw new ApiError(401, "NotAuthorizedException", "no visitor");
        }
        return new String[] {tracking, "Anonymous"};
    }

    // ---------------------------------------------------------------- searches and facets

    private static boolean anyOf(String param, String value) {
        for (String v : param.split("\\|")) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String text(JSONObject p, String... keys) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(' ').append(p.optString(k));
            for (Iterator<?> it = p.keys(); it.hasNext(); ) {
                String lang = (String) it.next();
                if (lang.length() == 2 && p.optJSONObject(lang) != null) {
                    sb.append(' ').append(p.getJSONObject(lang).optString(k));
                }
            }
        }
        return sb.toString().toLowerCase();
    }

    /** Groups "name:::v1|v2|||name2:::v3" as name to values. */
    private static Map<String, String> groups(String param) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String g : param.split("\\|\\|\\|")) {
            int i = g.indexOf(":::");
            if (i > 0) {
                m.put(g.substring(0, i), g.substring(i + 3));
            }
        }
        return m;
    }

    private static boolean skuHasVariations(JSONObject sku, Map<String, String> wanted) throws Exception {
        for (Map.Entry<String, String> w : wanted.entrySet()) {
            boolean ok = false;
            for (int v = 1; v <= 3; v++) {
                JSONObject var = sku.optJSONObject("variation" + v);
                if (var != null && w.getKey().equals(var.optString("name"))) {
                    ok |= anyOf(w.getValue(), var.optString("value")) || anyOf(w.getValue(), text(var, "value").trim());
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static String param(Req r, String a, String b) throws Exception {
        String v = r.p(a);
        return blank(v) ? r.p(b) : v;
    }

    /** Whether a product (with the candidate skus) passes every filter sent, except the facet named skip. */
    private static boolean matches(Req r, JSONObject p, List<JSONObject> some, String skip) throws Exception {
        if (p.optBoolean("hide") || some.isEmpty()) {
            return false;
        }
        String v;
        if (!blank(v = r.p("id")) && !v.equals(String.valueOf(p.getLong("id")))) {
            return false;
        }
        if (!blank(v = r.p("xtype")) && !v.equals(p.optString("xtype"))) {
            return false;
        }
        if (!blank(v = r.p("name")) && !text(p, "name").contains(v.toLowerCase())) {
            return false;
        }
        if (!blank(v = r.p("code"))) {
            boolean ok = v.equals(p.optString("code"));
            for (JSONObject sku : some) {
                ok |= v.equals(sku.optString("code"));
            }
            if (!ok) {
                return false;
            }
        }
        if (!blank(v = r.p("fullText"))) {
            String all = text(p, "name", "description", "keywords", "code");
            for (String word : v.toLowerCase().split("\\s+")) {
                if (!all.contains(word)) {
                    return false;
                }
            }
        }
        if (!blank(v = r.p("rootCategoryPath")) && !inCategory(p, v)) {
            return false;
        }
        if (!"category".equals(skip) && !blank(v = r.p("categoryPath"))) {
            boolean ok = false;
            for (String c : v.split("\\|")) {
                ok |= inCategory(p, c);
            }
            if (!ok) {
                return false;
            }
        }
        if (!"brand".equals(skip) && !blank(v = r.p("brandId")) && !anyOf(v, String.valueOf(p.optLong("brandId")))) {
            return false;
        }
        JSONObject promo = activePromotion(p);
        if (!blank(v = r.p("promotionId")) && (promo == null || !v.equals(String.valueOf(promo.getLong("id"))))) {
            return false;
        }
        if (r.flag("hasPromotion") && promo == null) {
            return false;
        }
        if (!"tags".equals(skip) && !blank(v = param(r, "tagName", "tags"))) {
            boolean ok = false;
            for (JSONObject tag : tagsOf(p)) {
                ok |= anyOf(v, tag.getString("name"));
            }
            if (!ok) {
                return false;
            }
        }
        if (!"prices".equals(skip) && !blank(v = r.p("priceRange"))) {
            long price = minSalePrice(p, some);
            boolean ok = false;
            for (Map.Entry<String, String> range : groups(v).entrySet()) {
                ok |= price >= Long.parseLong(range.getKey()) && price < Long.parseLong(range.getValue());
            }
            if (!ok) {
                return false;
            }
        }
        if (!blank(v = r.p("creationDateMin")) && time(p.optString("dateCreated")) < time(v)) {
            return false;
        }
        if (r.flag("featured") && !p.optBoolean("featured")) {
            return false;
        }
        if (!"notations".equals(skip) && !blank(v = param(r, "notation", "notations"))) {
            JSONObject n = notations(p);
            if (n.getLong("nbPosts") == 0 || !anyOf(v, String.valueOf(Math.round(n.getDouble("average"))))) {
                return false;
            }
        }
        if (r.flag("inStockOnly")) {
            boolean ok = false;
            for (JSONObject sku : some) {
                ok |= available(sku) > 0;
            }
            if (!ok) {
                return false;
            }
        }
        if (!"features".equals(skip) && !blank(v = param(r, "feature", "features"))) {
            for (Map.Entry<String, String> g : groups(v).entrySet()) {
                boolean ok = false;
                for (JSONObject f : list(p.optJSONArray("features"))) {
                    if (g.getKey().equals(f.optString("name"))) {
                        for (String value : text(f, "value").trim().split(" ")) {
                            ok |= anyOf(g.getValue().toLowerCase(), value);
                        }
                    }
                }
                if (!ok) {
                    return false;
                }
            }
        }
        if (!"variations".equals(skip) && !blank(v = r.p("variations"))) {
            boolean ok = false;
            for (JSONObject sku : some) {
                ok |= skuHasVariations(sku, groups(v));
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static Object search(Req r, boolean skuMode) throws Exception {
        List<Object[]> hits = new ArrayList<Object[]>();
        String orderBy = r.p("orderBy", "id");
        for (JSONObject p : products.values()) {
            for (List<JSONObject> doc : docs(p, skuMode)) {
                if (matches(r, p, doc, null)) {
                    hits.add(new Object[] {sortKey(p, doc, orderBy), skuMode ? skuJson(doc.get(0)) : p});
                }
            }
        }
        JSONArray result = new JSONArray();
        for (Object[] hit : sortedPage(r, hits)) {
            result.put(skuMode ? hit[1] : productJson((JSONObject) hit[1], false));
        }
        return new JSONObject().put("list", result);
    }

    /** What a search or facet counts for a product: each sku alone, or the product with all its skus. */
    private static List<List<JSONObject>> docs(JSONObject p, boolean skuMode) throws Exception {
        List<List<JSONObject>> docs = new ArrayList<List<JSONObject>>();
        for (JSONObject sku : list(p.getJSONArray("skus"))) {
            docs.add(Collections.singletonList(sku));
        }
        return skuMode ? docs : Collections.singletonList(list(p.getJSONArray("skus")));
    }

    /** Rows {sort key, value} in orderDirection, cut to the page asked by maxItemPerPage and pageOffset. */
    private static List<Object[]> sortedPage(Req r, List<Object[]> rows) throws Exception {
        final boolean desc = "desc".equalsIgnoreCase(r.p("orderDirection"));
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(Object[] a, Object[] b) {
                int c = ((Comparable<Object>) a[0]).compareTo(b[0]);
                return desc ? -c : c;
            }
        });
        long size = Long.parseLong(r.p("maxItemPerPage", "1000"));
        long from = Math.min(rows.size(), Long.parseLong(r.p("pageOffset", "0")) * size);
        return rows.subList((int) from, (int) Math.min(rows.size(), from + size));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Comparable sortKey(JSONObject p, List<JSONObject> some, String orderBy) throws Exception {
        if ("name".equals(orderBy) || "jcr:title".equals(orderBy)) {
            return p.optString("name").toLowerCase();
        }
        if (orderBy.toLowerCase().contains("price")) {
            return minSalePrice(p, some);
        }
        if ("dateCreated".equals(orderBy) || "jcr:created".equals(orderBy)) {
            return time(p.optString("dateCreated"));
        }
        if ("nbSales".equals(orderBy)) {
            return p.optLong("nbSales");
        }
        if ("average".equals(orderBy) || "notation".equals(orderBy)) {
            return notations(p).getDouble("average");
        }
        if ("code".equals(orderBy)) {
            return p.optString("code");
        }
        return p.getLong("id") * 100000 + (some.size() == 1 ? some.get(0).getLong("id") % 100000 : 0);
    }

    private static void count(Map<String, Object[]> m, String key, Object label, Object labelFr) {
        Object[] b = m.get(key);
        if (b == null) {
            b = new Object[] {0L, label, labelFr, new TreeMap<String, Object[]>()};
            m.put(key, b);
        }
        b[0] = (Long) b[0] + 1;
    }

    private static JSONArray buckets(Map<String, Object[]> m, String nameKey, String lang) throws Exception {
        List<Map.Entry<String, Object[]>> entries = new ArrayList<Map.Entry<String, Object[]>>(m.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Object[]>>() {
            @Override
            public int compare(Map.Entry<String, Object[]> a, Map.Entry<String, Object[]> b) {
                int c = ((Long) b.getValue()[0]).compareTo((Long) a.getValue()[0]);
                return c != 0 ? c : a.getKey().compareTo(b.getKey());
            }
        });
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Object[]> e : entries) {
            JSONObject b = new JSONObject().put("key", e.getKey()).put("doc_count", e.getValue()[0]);
            if (nameKey != null) {
                b.put(nameKey, new JSONObject().put("buckets", new JSONArray().put(new JSONObject().put("key", e.getValue()[1]))));
                if (e.getValue()[2] != null) {
                    b.put(nameKey + "_" + lang, new JSONObject().put("buckets", new JSONArray().put(new JSONObject().put("key", e.getValue()[2]))));
                }
            }
            a.put(b);
        }
        return a;
    }

    private static String loc(JSONObject o, String key, String lang) {
        JSONObject l = o.optJSONObject(lang);
        return l == null ? null : l.optString(key, null);
    }

    private static Object facets(Req r, boolean skuMode) throws Exception {
        String lang = r.p("lang", "en");
        long interval = Long.parseLong(r.p("priceInterval", "1000"));
        interval = interval <= 0 ? 1000 : interval;
        Map<String, Object[]> cats = new HashMap<String, Object[]>();
        Map<String, Object[]> brandBuckets = new HashMap<String, Object[]>();
        Map<String, Object[]> tagBuckets = new HashMap<String, Object[]>();
        Map<String, Object[]> notes = new HashMap<String, Object[]>();
        TreeMap<Long, Long> prices = new TreeMap<Long, Long>();
        Map<String, Object[]> features = new TreeMap<String, Object[]>();
        List<Map<String, Object[]>> variations = new ArrayList<Map<String, Object[]>>();
        for (int v = 0; v < 3; v++) {
            variations.add(new TreeMap<String, Object[]>());
        }
        String root = r.p("rootCategoryPath", "");
        for (int k = 0; k < FACETS.length; k++) {
            String facet = FACETS[k];
            String skip = r.flag(MULTI[k]) ? facet : null;
            for (JSONObject p : products.values()) {
                for (List<JSONObject> doc : docs(p, skuMode)) {
                    if (!matches(r, p, doc, skip)) {
                        continue;
                    }
                    if ("category".equals(facet)) {
                        for (JSONObject c : categories.values()) {
                            String cp = c.getString("path");
                            if (!c.optBoolean("hide") && inCategory(p, cp) && (root.isEmpty() || cp.startsWith(root + "/"))) {
                                count(cats, cp, c.getString("name"), loc(c, "name", lang));
                            }
                        }
                    } else if ("brand".equals(facet) && brands.containsKey(p.optLong("brandId"))) {
                        JSONObject b = brands.get(p.optLong("brandId"));
                        count(brandBuckets, String.valueOf(b.getLong("id")), b.getString("name"), loc(b, "name", lang));
                    } else if ("tags".equals(facet)) {
                        for (JSONObject tag : tagsOf(p)) {
                            count(tagBuckets, tag.getString("name"), null, null);
                        }
                    } else if ("notations".equals(facet) && !skuMode && notations(p).getLong("nbPosts") > 0) {
                        count(notes, String.valueOf(Math.round(notations(p).getDouble("average"))), null, null);
                    } else if ("prices".equals(facet)) {
                        long key = minSalePrice(p, doc) / interval * interval;
                        prices.put(key, prices.containsKey(key) ? prices.get(key) + 1 : 1L);
                    } else if ("features".equals(facet)) {
                        for (JSONObject f : list(p.optJSONArray("features"))) {
                            count(features, f.getString("name"), f.getString("name"), loc(f, "name", lang));
                            Object[] fb = features.get(f.getString("name"));
                            count(subMap(fb), f.getString("value"), f.getString("value"), loc(f, "value", lang));
                        }
                    } else if ("variations".equals(facet)) {
                        Set<String> seen = new HashSet<String>();
                        for (JSONObject sku : doc) {
                            for (int v = 1; v <= 3; v++) {
                                JSONObject var = sku.optJSONObject("variation" + v);
                                if (var == null) {
                                    continue;
                                }
                                Map<String, Object[]> names = variations.get(v - 1);
                                String name = var.getString("name");
                                if (seen.add(v + "|" + name)) {
                                    count(names, name, name, loc(var, "name", lang));
                                }
                                if (seen.add(v + "|" + name + "|" + var.getString("value"))) {
                                    count(subMap(names.get(name)), var.getString("value"), var.getString("value"), loc(var, "value", lang));
                                }
                            }
                        }
                    }
                }
            }
        }
        JSONObject o = new JSONObject();
        o.put("category", new JSONObject().put("buckets", buckets(cats, "name", lang)));
        JSONArray brandArray = buckets(brandBuckets, "name", lang);
        for (int i = 0; i < brandArray.length(); i++) {
            brandArray.getJSONObject(i).put("key", Long.parseLong(brandArray.getJSONObject(i).getString("key")));
        }
        o.put("brand", new JSONObject().put("buckets", brandArray));
        o.put("tags", new JSONObject().put("tags", new JSONObject().put("buckets", buckets(tagBuckets, null, lang))));
        if (!skuMode) {
            o.put("notations", new JSONObject().put("notation", new JSONObject().put("buckets", buckets(notes, null, lang))));
        }
        JSONArray priceArray = new JSONArray();
        for (Map.Entry<Long, Long> e : prices.entrySet()) {
            priceArray.put(new JSONObject().put("key", e.getKey()).put("doc_count", e.getValue()));
        }
        o.put("prices", new JSONObject().put("buckets", priceArray));
        JSONArray featureArray = buckets(features, "features_name", lang);
        for (int i = 0; i < featureArray.length(); i++) {
            JSONObject b = featureArray.getJSONObject(i);
            Map<String, Object[]> values = subMap(features.get(b.getString("key")));
            b.put("feature_values", new JSONObject().put("buckets", buckets(values, null, lang)));
        }
        o.put("features", new JSONObject().put("features_name", new JSONObject().put("buckets", featureArray)));
        for (int v = 1; v <= 3; v++) {
            JSONArray names = buckets(variations.get(v - 1), "variation" + v + "_name", lang);
            for (int i = 0; i < names.length(); i++) {
                JSONObject b = names.getJSONObject(i);
                JSONArray values = buckets(subMap(variations.get(v - 1).get(b.getString("key"))), null, lang);
                JSONArray localized = new JSONArray();
                for (int j = 0; j < values.length(); j++) {
                    Object[] val = subMap(variations.get(v - 1).get(b.getString("key"))).get(values.getJSONObject(j).getString("key"));
                    localized.put(new JSONObject().put("key", val[2] != null ? val[2] : val[1])
                            .put("doc_count", values.getJSONObject(j).get("doc_count")));
                }
                b.put("variation" + v + "_values", new JSONObject().put("buckets", values));
                b.put("variation" + v + "_values_" + lang, new JSONObject().put("buckets", localized));
            }
            o.put("variation" + v + "_name", new JSONObject().put("buckets", names));
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object[]> subMap(Object[] bucket) {
        return (Map<String, Object[]>) bucket[3];
    }

    // ---------------------------------------------------------------- brands, categories, tags, promotions, countries

    private static boolean usedBy(Req r, String field, long id) throws Exception {
        String path = r.p("categoryPath");
        String promo = r.p("promotionId");
        for (JSONObject p : products.values()) {
            if ((field == null || p.optLong(field) == id) && (blank(path) || inCategory(p, path))
                    && (blank(promo) || promo.equals(String.valueOf(p.optLong("promotionId"))))) {
                return true;
            }
        }
        return false;
    }

    /** GET .../name/{name} or .../id/{id}. */
    private static JSONObject byNameOrId(Map<Long, JSONObject> m, String[] s) throws Exception {
        for (JSONObject o : m.values()) {
            if (s[2].equals("name".equals(s[1]) ? o.getString("name") : String.valueOf(o.getLong("id")))) {
                return o;
            }
        }
        throw new ApiError(404, "NotFoundException", s[0] + " " + s[2]);
    }

    private static Object brands(Req r, String[] s) throws Exception {
        if (s.length == 3) {
            return byNameOrId(brands, s);
        }
        JSONArray a = new JSONArray();
        for (JSONObject b : brands.values()) {
            if ((r.flag("hidden") || !b.optBoolean("hide")) && (blank(r.p("categoryPath")) && blank(r.p("promotionId")) || usedBy(r, "brandId", b.getLong("id")))) {
                a.put(b);
            }
        }
        return a;
    }

    private static Object categories(Req r, String[] s) throws Exception {
        if (s.length == 2) {
            return find(categories, s[1], "category");
        }
        JSONArray a = new JSONArray();
        for (JSONObject c : categories.values()) {
            String path = c.getString("path");
            if (!r.flag("hidden") && c.optBoolean("hide")) {
                continue;
            }
            if (!blank(r.p("categoryPath")) && !Pattern.matches(r.p("categoryPath"), path)) {
                continue;
            }
            if (!blank(r.p("parentId"))) {
                JSONObject parent = categories.get(Long.parseLong(r.p("parentId")));
                if (parent == null || !path.matches(Pattern.quote(parent.getString("path")) + "/[^/]+")) {
                    continue;
                }
            }
            boolean ok = blank(r.p("brandId")) && blank(r.p("promotionId"));
            for (JSONObject p : products.values()) {
                ok |= inCategory(p, path) && (blank(r.p("brandId")) || r.p("brandId").equals(String.valueOf(p.optLong("brandId"))))
                        && (blank(r.p("promotionId")) || r.p("promotionId").equals(String.valueOf(p.optLong("promotionId"))));
            }
            if (ok) {
                a.put(c);
            }
        }
        return a;
    }

    private static Object tags(Req r, String[] s) throws Exception {
        if (s.length == 3) {
            return byNameOrId(tags, s);
        }
        JSONArray a = new JSONArray();
        JSONObject cat = blank(r.p("categoryId")) ? null : categories.get(Long.parseLong(r.p("categoryId")));
        for (JSONObject t : tags.values()) {
            boolean ok = cat == null;
            for (JSONObject p : products.values()) {
                ok |= cat != null && inCategory(p, cat.getString("path")) && tagsOf(p).contains(t);
            }
            if (ok) {
                a.put(t);
            }
        }
        return a;
    }

    private static Object promotionsList(Req r, String[] s) throws Exception {
        if (s.length == 2) {
            return promoJson(find(promotions, s[1], "promotion"));
        }
        List<Object[]> found = new ArrayList<Object[]>();
        String path = r.p("categoryPath");
        String orderBy = r.p("orderBy", "id").replaceFirst("^store:", "");
        for (JSONObject p : promotions.values()) {
            if (blank(path) || p.optString("categoryPath").equals(path) || p.optString("categoryPath").startsWith(path + "/")) {
                JSONObject o = promoJson(p);
                found.add(new Object[] {"id".equals(orderBy) ? (Object) p.getLong("id") : o.optString(orderBy), o});
            }
        }
        JSONArray list = new JSONArray();
        for (Object[] row : sortedPage(r, found)) {
            list.put(row[1]);
        }
        return new JSONObject().put("list", list);
    }

    /** GET /countries[/code] and /currencies[/code], as in the data file. */
    private static Object listOrOne(String[] s, String key) throws Exception {
        if (s.length == 1) {
            return data.getJSONArray(s[0]);
        }
        for (JSONObject o : list(data.getJSONArray(s[0]))) {
            if (o.getString(key).equals(s[1])) {
                return o;
            }
        }
        throw new ApiError(404, "NotFoundException", s[0] + " " + s[1]);
    }

    static JSONObject currency(String code) throws Exception {
        for (JSONObject c : list(data.getJSONArray("currencies"))) {
            if (c.getString("currencyCode").equals(code)) {
                return c;
            }
        }
        return null;
    }


    // ---------------------------------------------------------------- history and co-occurrence

    private static Object historyList(Req r) throws Exception {
        LinkedList<Long> visits = history.get(r.cookies.get(CommerceServer.TRACKING_COOKIE));
        JSONArray a = new JSONArray();
        int max = Integer.parseInt(r.p("maxItemsPerPage", "20"));
        for (int i = 0; visits != null && i < visits.size() && i < max; i++) {
            a.put(productJson(products.get(visits.get(i)), false));
        }
        return a;
    }

    /** Products seen with the given one: in the same committed orders and in the same visitor's views. */
    private static Object cooccurrence(long productId) throws Exception {
        final Map<Long, Integer> counts = new HashMap<Long, Integer>();
        List<Set<Long>> baskets = new ArrayList<Set<Long>>();
        for (Order o : orders.values()) {
            Set<Long> ids = new HashSet<Long>();
            for (JSONObject vo : list(o.cart.getJSONArray("cartItemVOs"))) {
                ids.add(Long.parseLong(vo.getString("productId")));
            }
            baskets.add(ids);
        }
        for (List<Long> visits : history.values()) {
            baskets.add(new HashSet<Long>(visits));
        }
        for (Set<Long> ids : baskets) {
            if (ids.contains(productId)) {
                for (Long id : ids) {
                    if (id != productId) {
                        counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
                    }
                }
            }
        }
        List<Long> ids = new ArrayList<Long>(counts.keySet());
        Collections.sort(ids, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                int c = counts.get(b).compareTo(counts.get(a));
                return c != 0 ? c : a.compareTo(b);
            }
        });
        JSONArray a = new JSONArray();
        for (Long id : ids) {
            a.put(String.valueOf(id));
        }
        return a;
    }

    // ---------------------------------------------------------------- wishlists

    private static JSONObject newWishlist(String name, String visibility, boolean isDefault) throws Exception {
        String now = iso(System.currentTimeMillis());
        return new JSONObject().put("uuid", uuid()).put("name", name).put("visibility", visibility)
                .put("default", isDefault).put("token", uuid().replace("-", ""))
                .put("dateCreated", now).put("lastUpdated", now).put("ideas", new JSONArray())
                .put("items", new JSONArray()).put("categories", new JSONArray()).put("brands", new JSONArray());
    }

    private static JSONObject listOf(String email) throws Exception {
        for (JSONObject l : wishlistLists.values()) {
            if (l.getJSONObject("owner").getString("email").equalsIgnoreCase(email)) {
                return l;
            }
        }
        return null;
    }

    private static Object wishlists(Req r, String[] s) throws Exception {
        String email = r.p("owner_email");
        if (s.length == 1) {
            if (blank(email)) {
                throw new ApiError(401, "NotAuthorizedException", "owner_email is needed");
            }
            JSONObject l = blank(r.p("wishlist_uuid")) ? null : wishlistLists.get(r.p("wishlist_uuid"));
            if (l != null && !l.getJSONObject("owner").getString("email").equalsIgnoreCase(email)) {
                throw new ApiError(401, "NotAuthorizedException", "not the owner");
            }
            l = l != null ? l : listOf(email);
            if (l == null) {
                JSONObject account = Pay.byEmail(null, email);
                String now = iso(System.currentTimeMillis());
                JSONObject owner = new JSONObject().put("email", email).put("description", "")
                        .put("name", account == null ? email : (account.optString("firstName") + " " + account.optString("lastName")).trim());
                String birth = account == null ? "" : account.optString("birthDate");
                if (birth.length() == 10) {
                    owner.put("dayOfBirth", birth.substring(8)).put("monthOfBirth", birth.substring(5, 7));
                }
                l = new JSONObject().put("uuid", uuid()).put("owner", owner).put("dateCreated", now).put("lastUpdated", now)
                        .put("wishlists", new JSONArray());
                wishlistLists.put(l.getString("uuid"), l);
            }
            if (l.getJSONArray("wishlists").length() == 0) {
                l.getJSONArray("wishlists").put(newWishlist("Wishlist of " + email, "Private", true));
            }
            return l;
        }
        JSONObject l = wishlistLists.get(s[1]);
        if (l == null || s.length < 3 || !"wishlist".equals(s[2])) {
            throw new ApiError(404, "NotFoundException", "wishlist list " + s[1]);
        }
        if (!l.getJSONObject("owner").getString("email").equalsIgnoreCase(email)) {
            throw new ApiError(401, "NotAuthorizedException", "not the owner");
        }
        if (s.length == 3 && "POST".equals(r.method)) {
            for (JSONObject w : list(l.getJSONArray("wishlists"))) {
                if (w.getString("name").equals(r.p("name"))) {
                    throw new ApiError(409, "DuplicateException", "wishlist " + r.p("name"));
                }
            }
            JSONObject w = newWishlist(r.p("name", "Wishlist of " + email), r.p("visibility", "Private"), r.flag("defaultIndicator"));
            l.getJSONArray("wishlists").put(w);
            return w.getString("uuid");
        }
        JSONObject w = null;
        for (JSONObject candidate : list(l.getJSONArray("wishlists"))) {
            if (s.length > 3 && candidate.getString("uuid").equals(s[3])) {
                w = candidate;
            }
        }
        if (w == null || s.length < 5) {
            throw new ApiError(404, "NotFoundException", "wishlist " + (s.length > 3 ? s[3] : ""));
        }
        String kind = s[4];
        String listName = "item".equals(kind) ? "items" : "brand".equals(kind) ? "brands" : "categories";
        String refKey = "item".equals(kind) ? "sku" : kind;
        JSONArray entries = w.getJSONArray(listName);
        if (s.length == 5 && "POST".equals(r.method)) {
            String ref = "item".equals(kind) ? r.p("product_sku") : r.p(kind);
            find("item".equals(kind) ? skus : "brand".equals(kind) ? brands : categories, ref, kind);
            for (JSONObject e : list(entries)) {
                if (ref.equals(e.getString(refKey))) {
                    throw new ApiError(409, "DuplicateException", kind + " " + ref + " already in the wishlist");
                }
            }
            JSONObject e = new JSONObject().put("uuid", uuid()).put("name", r.p("name", "")).put(refKey, ref);
            if ("item".equals(kind)) {
                e.put("product", r.p("product"));
            }
            entries.put(e);
            w.put("lastUpdated", iso(System.currentTimeMillis()));
            return e;
        }
        if (s.length == 6 && "DELETE".equals(r.method)) {
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).getString("uuid").equals(s[5])) {
                    w.put(listName, CommerceServer.without(entries, i));
                    w.put("lastUpdated", iso(System.currentTimeMillis()));
                    return new JSONObject().put("result", true);
                }
            }
            throw new ApiError(404, "NotFoundException", kind + " " + s[5]);
        }
        throw new ApiError(404, "NotFoundException", "no wishlist route " + r.method + " " + r.path);
    }
}
