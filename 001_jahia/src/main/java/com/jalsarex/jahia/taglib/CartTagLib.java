/*
 * JSP tag that turns the store's cart JSON into a Cart object and exposes it to the page under the
 * attribute named by var. The JSON comes from the request context when a cart is already cached
 * there, otherwise from CartClient. While mapping, it records the cart's validate id in the
 * request context and rebuilds the request's list of product ids in the cart, one entry per item.
 * The inner classes are holders built here and read by the page; coupons get their name and
 * pastille in the page language when a translation is present.
 */
package com.jalsarex.jahia.taglib;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.CFRequestContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.jsp.JspException;

import org.jahia.services.render.RenderContext;
import org.jahia.taglibs.jcr.AbstractJCRTag;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CartTagLib extends AbstractJCRTag {

    protected static final Logger logger = LoggerFactory.getLogger(CartTagLib.class);
    /**
     * Name of the page attribute that receives the built Cart.
     */
    private String var;

    /**
     * Resolves the store client and data source for the current site, gets the cart JSON, maps it
     * into a Cart, then publishes it. A RepositoryException or JSONException at any step is
     * logged, and the tag still continues without setting the attribute.
     */
    @Override
    public int doStartTag() throws JspException {
        RenderContext renderContext = getRenderContext();

        try {
            StoreProviderFactory factory = StoreProviderFactory.getInstance();
            StoreClient storeClient = factory.getClient(renderContext.getSite().getIdentifier());
            StoreDataSource storeDataSource = factory.getDataSource(renderContext.getSite().getIdentifier());

            // A cart already held in the request context is reused, so CartClient is called only
            // when none is there; if both give null, nothing below runs and no attribute is set.
            JsonSource json = CFRequestContext.getCart();
            if (json == null)
                json = CartClient.getCart(storeClient);

            if (json != null) {
                String validateId = json.get("validateUuid").getString();
                // The validate id is stored before the items are read, so it is set even if
                // parsing fails later.
                CFRequestContext.setCartValidateUuid(validateId);
                // An existing list object is reused and emptied, so products from an earlier cart
                // read in the same request do not remain; getCartItem refills it and it is stored
                // back once all items are mapped.
                List<String> productIdList = CFRequestContext.getProductsListIntoCart();
                if (productIdList == null)
                    productIdList = new ArrayList<String>();
                productIdList.clear();

                storeDataSource.getTracking();
                // Only endPrice may be missing and becomes null; count, price, reduction and
                // finalPrice are read directly from the JSON.
                Cart cart = new Cart(validateId, json.get("count").getLong(), json.get("price").getLong(), json.get("endPrice").isNotNull() ? json.get("endPrice").getLong() : null, json.get("reduction").getLong(), json.get("finalPrice").getLong());
                List<CartItem> cartItemList = cart.getItems();
                // Items keep the order of the cartItemVOs array; without that array the cart has
                // an empty item list.
                if (json.get("cartItemVOs").isNotNull()) {
                    JsonSource cartItemsVOs = json.get("cartItemVOs");
                    for (int i = 0; i < cartItemsVOs.size(); i++) {
                        cartItemList.add(getCartItem(cartItemsVOs.get(i), productIdList));
                    }
                }

                // Each coupon is localized through the render context as it is added; a missing
                // coupons array leaves the list empty.
                if (json.get("coupons").isNotNull()) {
                    JsonSource coupons = json.get("coupons");
                    for (int i = 0; i < coupons.size(); i++) {
                        cart.getCoupons().add(getCartCoupon(renderContext, coupons.get(i)));
                    }
                }

                // Storing the list back covers the case where a new list was created above.
                CFRequestContext.setProductsListIntoCart(productIdList);
                // The attribute is set only after every item and coupon is mapped, so a parsing
                // failure leaves it unset.
                pageContext.setAttribute(var, cart);
            }
        } catch (RepositoryException e) {
            logger.error(e.getMessage(), e);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
        }

        return super.doStartTag();
    }

    @Override
    public int doEndTag() throws JspException {

        // Only the inherited state is reset; var keeps its value until the container sets it
        // again.
        resetState();

        return super.doEndTag();
    }

    public void setVar(String var) {
        this.var = var;
    }


    /**
     * Maps one cart item object and, as a side effect, appends its product id to productIdList.
     * The list therefore gets one entry per item and keeps duplicates: two items of product p1
     * give [p1, p1]. endPrice, totalEndPrice, saleEndPrice, saleTotalPrice and saleTotalEndPrice
     * map to null when absent; the other fields are read directly.
     */
    private CartItem getCartItem(JsonSource json, List<String> productIdList) throws JSONException {
        String id = json.get("id").getString();
        String productId = json.get("productId").getString();
        CartItem cartItem = new CartItem(id,
                                  productId,
                                  json.get("skuId").getString(),
                                  json.get("quantity").getLong(),
                                  json.get("price").getLong(),
                                  json.get("endPrice").isNotNull() ? json.get("endPrice").getLong() : null,
                                  json.get("totalPrice").getLong(),
                                  json.get("totalEndPrice").isNotNull() ? json.get("totalEndPrice").getLong() : null,
                                  json.get("salePrice").getLong(),
                                  json.get("saleEndPrice").isNotNull() ? json.get("saleEndPrice").getLong() : null,
                                  json.get("saleTotalPrice").isNotNull() ? json.get("saleTotalPrice").getLong() : null,
                                  json.get("saleTotalEndPrice").isNotNull() ? json.get("saleTotalEndPrice").getLong() : null,
                                  json.get("startDate").getCalendar(),
                                  json.get("endDate").getCalendar());


        // Registered data is attached only when registeredCartItemVOs is present. Its fields are
        // read from that sub-object.
        JsonSource registered = json.get("registeredCartItemVOs");
        if (registered.isNotNull())
            cartItem.setRegisteredCartItem(new RegisteredCartItem(registered.get("id").getString(),
                                                               registered.get("email").getString(),
                                                               registered.get("firstname").getString(),
                                                               registered.get("lastname").getString(),
                                                               registered.get("phone").getString(),
                                                               registered.get("birthdate").getCalendar()));

        // The id is appended only after the item and its registered data are built, so a JSON
        // failure above adds nothing to the list.
        productIdList.add(productId);
        return cartItem;
    }

    /**
     * Builds a coupon with its default name and pastille, then replaces each with the translation
     * found under the key equal to the page language code, for example an object under fr for a
     * French page. Each field is replaced only when present, so a translation can override just
     * one of them.
     */
    private CartCoupon getCartCoupon(RenderContext renderContext, JsonSource json) throws JSONException {

        String code = json.get("code").getString();

        CartCoupon cartCoupon = new CartCoupon(code,
                                               json.get("promotion").getBoolean(),
                                               json.get("active").getBoolean(),
                                               json.get("startDate").getCalendar(),
                                               json.get("endDate").getCalendar(),
                                               json.get("price").getLong(),
                                               json.get("name").getString(),
                                               json.get("pastille").getString());
        JsonSource i18nCoupon = json.get(renderContext.getMainResource().getLocale().getLanguage());

        if (i18nCoupon.isNotNull()) {
            if (i18nCoupon.get("name").isNotNull())
                cartCoupon.setName(i18nCoupon.get("name").getString());
            if (i18nCoupon.get("pastille").isNotNull())
                cartCoupon.setPastille(i18nCoupon.get("pastille").getString());
        }

        return cartCoupon;
    }

    /**
     * Cart totals for the page; the item and coupon lists start empty and are filled through their
     * getters after construction.
     */
    public class Cart {
        private String validateId;
        private Long count;
        private Long price;
        private Long endPrice;
        private Long reduction;
        private Long finalPrice;
        private List<CartItem> items = new ArrayList<CartItem>();
        private List<CartCoupon> coupons = new ArrayList<CartCoupon>();

        public Cart(String validateId, Long count, Long price, Long endPrice, Long reduction, Long finalPrice) {
            this.validateId = validateId;
            this.count = count;
            this.price = price;
            this.endPrice = endPrice;
            this.reduction = reduction;
            this.finalPrice = finalPrice;
        }

        public String getValidateId() {
            return validateId;
        }

        public Long getCount() {
            return count;
        }

        public Long getPrice() {
            return price;
        }

        public Long getEndPrice() {
            return endPrice;
        }

        public Long getReduction() {
            return reduction;
        }

        public Long getFinalPrice() {
            return finalPrice;
        }

        public List<CartItem> getItems() {
            return items;
        }

        public List<CartCoupon> getCoupons() {
            return coupons;
        }
    }

    /**
     * One cart line; endPrice, totalEndPrice, saleEndPrice, saleTotalPrice and saleTotalEndPrice
     * may be null, and registeredCartItem stays null unless set after construction.
     */
    public class CartItem {
        private String id;
        private String product;
        private String sku;
        private Long quantity;
        private Long price;
        private Long endPrice;
        private Long totalPrice;
        private Long totalEndPrice;
        private Long salePrice;
        private Long saleEndPrice;
        private Long saleTotalPrice;
        private Long saleTotalEndPrice;
        private Calendar startDate;
        private Calendar endDate;
        private RegisteredCartItem registeredCartItem;

        public CartItem(String id, String product, String sku, Long quantity, Long price, Long endPrice, Long totalPrice, Long totalEndPrice, Long salePrice, Long saleEndPrice, Long saleTotalPrice, Long saleTotalEndPrice, Calendar startDate, Calendar endDate) {
            this.id = id;
            this.product = product;
            this.sku = sku;
            this.quantity = quantity;
            this.price = price;
            this.endPrice = endPrice;
            this.totalPrice = totalPrice;
            this.totalEndPrice = totalEndPrice;
            this.salePrice = salePrice;
            this.saleEndPrice = saleEndPrice;
            this.saleTotalPrice = saleTotalPrice;
            this.saleTotalEndPrice = saleTotalEndPrice;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public String getId() {
            return id;
        }

        public String getProduct() {
            return product;
        }

        public String getSku() {
            return sku;
        }

        public Long getQuantity() {
            return quantity;
        }

        public Long getPrice() {
            return price;
        }

        public Long getEndPrice() {
            return endPrice;
        }

        public Long getTotalPrice() {
            return totalPrice;
        }

        public Long getTotalEndPrice() {
            return totalEndPrice;
        }

        public Long getSalePrice() {
            return salePrice;
        }

        public Long getSaleEndPrice() {
            return saleEndPrice;
        }

        public Long getSaleTotalPrice() {
            return saleTotalPrice;
        }

        public Long getSaleTotalEndPrice() {
            return saleTotalEndPrice;
        }

        public Calendar getStartDate() {
            return startDate;
        }

        public Calendar getEndDate() {
            return endDate;
        }

        public RegisteredCartItem getRegisteredCartItem() {
            return registeredCartItem;
        }

        public void setRegisteredCartItem(RegisteredCartItem registeredCartItem) {
            this.registeredCartItem = registeredCartItem;
        }
    }
    
    /**
     * Person data attached to a cart item when the item JSON carries registeredCartItemVOs.
     */
    public class RegisteredCartItem {
        private String id;
        private String email;
        private String firstname; 
        private String lastname;
        private String phone;
        private Calendar birthdate;

        public RegisteredCartItem(String id, String email, String firstname, String lastname, String phone, Calendar birthdate) {
            this.id = id;
            this.email = email;
            this.firstname = firstname;
            this.lastname = lastname;
            this.phone = phone;
            this.birthdate = birthdate;
        }

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstname() {
            return firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public String getPhone() {
            return phone;
        }

        public Calendar getBirthdate() {
            return birthdate;
        }
    }
    
    /**
     * Coupon shown in the cart; name and pastille can be replaced after construction with
     * localized text.
     */
    public class CartCoupon {
        private String code;
        private boolean promotion;
        private boolean active;
        private Calendar startDate;
        private Calendar endDate;
        private Long price;
        private String name;
        private String pastille;

        public CartCoupon(String code, boolean promotion, boolean active, Calendar startDate, Calendar endDate, Long price, String name, String pastille) {
            this.code = code;
            this.promotion = promotion;
            this.active = active;
            this.startDate = startDate;
            this.endDate = endDate;
            this.price = price;
            this.name = name;
            this.pastille = pastille;
        }

        public String getCode() {
            return code;
        }

        public boolean isPromotion() {
            return promotion;
        }

        public boolean isActive() {
            return active;
        }

        public Calendar getStartDate() {
            return startDate;
        }

        public Calendar getEndDate() {
            return endDate;
        }

        public Long getPrice() {
            return price;
        }

        public String getName() {
            return name;
        }

        public String getPastille() {
            return pastille;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPastille(String pastille) {
            this.pastille = pastille;
        }
    }
}
