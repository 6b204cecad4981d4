/*
 * Mutable request bean for adding one SKU to a cart; a caller sets the scalar fields and appends
 * RegisteredCartItem entries, and the whole object, nested list included, is written out as the
 * body.
 */
package com.jalsarex.jahia.client.cart.cmd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * JSON body of the add-to-cart call: the SKU, its quantity and date, and the people registered
 * with the item.
 */
public class AddItemToCartCommand {
    private String productUrl;
    /**
     * Primitive, so an unset SKU id reads as 0 rather than null.
     */
    private long skuId;
    private int quantity;
    /**
     * May stay null; nothing here requires a date.
     */
    private Calendar dateTime;
    /**
     * Created eagerly and never replaced, so getRegisteredCartItems never returns null and an
     * empty list means nobody is registered.
     */
    private List<RegisteredCartItem> registeredCartItems = new ArrayList<RegisteredCartItem>();

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public long getSkuId() {
        return skuId;
    }

    public void setSkuId(long skuId) {
        this.skuId = skuId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Calendar getDateTime() {
        return dateTime;
    }

    public void setDateTime(Calendar dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Returns the live list, so changes made through it show in this command.
     */
    public List<RegisteredCartItem> getRegisteredCartItems() {
        return registeredCartItems;
    }

    /**
     * Appends without a duplicate check, so adding the same person twice gives two entries.
     */
    public void addRegisteredCartItem(RegisteredCartItem registeredCartItem) {
        registeredCartItems.add(registeredCartItem);
    }

    /**
     * Static nested, so entries can be built before any command exists; its fields carry no
     * validation.
     */
    public static class RegisteredCartItem {
        private String email;
        private String firstname;
        private String lastname;
        private String phone;
        private Calendar birthdate;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getFirstname() {
            return firstname;
        }

        public void setFirstname(String firstname) {
            this.firstname = firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public void setLastname(String lastname) {
            this.lastname = lastname;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public Calendar getBirthdate() {
            return birthdate;
        }

        public void setBirthdate(Calendar birthdate) {
            this.birthdate = birthdate;
        }
    }
}
