/*
 * Keeps request-scoped shop state in a per-thread map: the connected user, the transaction, the
 * currency rate and code, the store country, shipping details, the cart, the products in the cart
 * and the wishlist ids. Each typed setter and getter goes through the private put and get on a
 * fixed string key, so one thread's values are never seen by another. getShippingInfo also builds
 * and stores a default from the country code when none is usable. dispose drops the whole map; a
 * reused thread that skips it would still see the previous request's values.
 */
package com.jalsarex.jahia.util;

import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.ShippingInfo;
import com.jalsarex.jahia.model.TransactionInfos;
import com.jalsarex.jahia.model.UserInfos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

public class CFRequestContext {

    /**
     * initialValue gives each thread its own empty HashMap on first access, so the map needs no
     * synchronization.
     */
    protected static ThreadLocal<Map< String , Object>> threadStore = new ThreadLocal< Map< String , Object>>() {
        protected Map< String , Object> initialValue() {
            return new HashMap< String , Object>();
        }
    };

    private static void put(String key, Object value){
        // A null value removes the key instead of storing it, so setting null clears that entry
        // and the getter then returns null.
        if (value!=null) threadStore.get().put(key, value);
        else threadStore.get().remove(key);
    }

    private static Object get(String key){
        return threadStore.get().get(key);
    }

    public static void dispose(){
        threadStore.remove();
    }

    /**
     * Only uuid and email are copied into the new UserInfos; any other field of the JSON source is
     * ignored.
     */
    public static void setConnectedUserInfosAsJson(JsonSource user) throws JSONException {
        UserInfos userInfos = new UserInfos();
        userInfos.setUuid( user.get("uuid").getString() );
        userInfos.setEmail( user.get("email").getString() );
        setConnectedUserInfos(userInfos);
    }

    public static void setConnectedUserInfos(UserInfos userInfos){
        put("__cf_connecterUserInfos", userInfos);
    }

    public static void setTransactionInfos(TransactionInfos transactionInfos){
        put("__cf_transaction_infos", transactionInfos);
    }

    public static TransactionInfos getTransactionInfos(){
        return (TransactionInfos) get("__cf_transaction_infos");
    }

    public static UserInfos getConnectedUserInfos(){
        return (UserInfos) get("__cf_connecterUserInfos");
    }

    public static void setCurrencyRate(Double currencyRate){
        put("__cf_currency_rate", currencyRate);
    }

    public static Double getCurrencyRate(){
        return (Double) get("__cf_currency_rate");
    }

    public static void setCurrencyCode(String currencyCode){
        put("__cf_selectStoreCurrencyCode", currencyCode);
    }

    public static String getCurrencyCode(){
        return (String) get("__cf_selectStoreCurrencyCode");
    }

    public static void setCountryCode(String countryCode){
        put("__cf_selectedStoreCountry", countryCode);
    }

    public static String getCountryCode(){
        return (String) get("__cf_selectedStoreCountry");
    }

    public static ShippingInfo getShippingInfo(){
        ShippingInfo r = (ShippingInfo) get("__cf_shipping_info");
        // The stored info is replaced when it is absent or its country is empty. For example, with
        // no stored info and country code "FR", a new ShippingInfo("FR", null) is built, stored
        // and returned. If no country code is set either, the stored info has no country, so every
        // call rebuilds it.
        if( r == null || StringUtils.isEmpty(r.getCountry() )){
            r = new ShippingInfo(getCountryCode(), null);
            setShippingInfo(r);
        }
        return r;
    }

    public static void setShippingInfo(ShippingInfo shippingInfo){
        put("__cf_shipping_info", shippingInfo);
    }

    public static String getCartValidateUuid(){
        return (String) get("__cf_cart.validate.uuid");
    }

    public static void setCartValidateUuid(String cartValidateUuid){
        put("__cf_cart.validate.uuid", cartValidateUuid);
    }

    public static JsonSource getCart(){
        return (JsonSource) get("cart");
    }

    public static void setCart(JsonSource cart){
        put("cart",cart);
    }

    /**
     * Unchecked cast: the caller gets whatever list was stored, or null if none was set.
     */
    public static List<String> getProductsListIntoCart(){
        return (List<String>) get("__cf_product_list_into_cart");
    }

    public static void setProductsListIntoCart(List<String> productsListIntoCart){
        put("__cf_product_list_into_cart", productsListIntoCart);
    }

    public static void setWishListListUuid(String wishListListUuid){
        put("__cf_wishlist_list_uuid", wishListListUuid);
    }

    public static String getWishListListUuid(){
        return (String) get("__cf_wishlist_list_uuid");
    }

    public static void setWishListUuid(String wishListUuid){
        put("__cf_wishlist_uuid", wishListUuid);
    }

    public static String getWishListUuid(){
        return (String) get("__cf_wishlist_uuid");
    }



}
