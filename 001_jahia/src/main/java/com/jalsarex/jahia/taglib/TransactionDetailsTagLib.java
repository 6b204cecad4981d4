/*
 * Loads one order from a back-office service and turns its JSON into a Transaction tree for the
 * page. The store client comes from the current site's identifier. Each cart item becomes an Item
 * with its returns, each return's details, and an optional delivery. The Transaction is stored in
 * the page attribute named var. Each item also gets a returned-quantity total that leaves out
 * refused returns. setTransactionUuid and setVar must be called before the tag starts.
 */
package com.jalsarex.jahia.taglib;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.backoffice.BackofficeClient;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.json.JsonSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.jsp.JspException;

import org.jahia.services.render.RenderContext;
import org.jahia.taglibs.jcr.AbstractJCRTag;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionDetailsTagLib extends AbstractJCRTag {

    /**
     * One cart line of the order; these are inner classes, so they are only created from inside a
     * tag instance, as doStartTag does.
     */
    public class Item {
        private String code;
        private String productId;
        private String uuid;
        private long quantity;
        /**
         * Starts at zero; doStartTag adds each counted return's quantity, so the value is the
         * quantity returned and not refused.
         */
        private long sumReturned = 0;
        /**
         * Stays null when the JSON "bODelivery" value is null.
         */
        private Delivery delivery;
        /**
         * Filled in the JSON array order of "bOReturnedItems".
         */
        private List<Return> returns = new ArrayList<>();

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public long getQuantity() {
            return quantity;
        }

        public void setQuantity(long quantity) {
            this.quantity = quantity;
        }

        public long getSumReturned() {
            return sumReturned;
        }

        public void setSumReturned(long sumReturned) {
            this.sumReturned = sumReturned;
        }

        public Delivery getDelivery() {
            return delivery;
        }

        public void setDelivery(Delivery delivery) {
            this.delivery = delivery;
        }

        public List<Return> getReturns() {
            return returns;
        }

        public void setReturns(List<Return> returns) {
            this.returns = returns;
        }
    }

    /**
     * Tracking code, identifier and status taken from an item's "bODelivery" JSON object.
     */
    public class Delivery {
        private String tracking;
        private String uuid;
        private String status;

        public String getTracking() {
            return tracking;
        }

        public void setTracking(String tracking) {
            this.tracking = tracking;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * One returned-item record from "bOReturnedItems". Its quantity counts toward Item.sumReturned
     * only when no detail is refused.
     */
    public class Return {
        /**
         * Both dates are built from epoch-millisecond values in the JSON.
         */
        private Date dateCreated;
        private Date lastUpdated;
        /**
         * Read from the JSON key "refunded".
         */
        private long refundeded;
        /**
         * Read from the JSON key "totalRefundeded".
         */
        private long totalRefundeded;
        private String status;
        private long quantity;
        /**
         * Filled from the "boReturns" array, in array order.
         */
        private List<ReturnDetail> returns = new ArrayList<>();

        public Date getDateCreated() {
            return dateCreated;
        }

        public void setDateCreated(Date dateCreated) {
            this.dateCreated = dateCreated;
        }

        public Date getLastUpdated() {
            return lastUpdated;
        }

        public void setLastUpdated(Date lastUpdated) {
            this.lastUpdated = lastUpdated;
        }

        public long getRefundeded() {
            return refundeded;
        }

        public void setRefundeded(long refundeded) {
            this.refundeded = refundeded;
        }

        public long getTotalRefundeded() {
            return totalRefundeded;
        }

        public void setTotalRefundeded(long totalRefundeded) {
            this.totalRefundeded = totalRefundeded;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public long getQuantity() {
            return quantity;
        }

        public void setQuantity(long quantity) {
            this.quantity = quantity;
        }

        public List<ReturnDetail> getReturns() {
            return returns;
        }

        public void setReturns(List<ReturnDetail> returns) {
            this.returns = returns;
        }
    }

    /**
     * One step of a return taken from "boReturns"; a status of "RETURN_REFUSED" stops the parent
     * return from being counted.
     */
    public class ReturnDetail {
        private Date dateCreated;
        private Date lastUpdated;
        private String motivation;
        private String uuid;
        private String status;

        public Date getDateCreated() {
            return dateCreated;
        }

        public void setDateCreated(Date dateCreated) {
            this.dateCreated = dateCreated;
        }

        public Date getLastUpdated() {
            return lastUpdated;
        }

        public void setLastUpdated(Date lastUpdated) {
            this.lastUpdated = lastUpdated;
        }

        public String getMotivation() {
            return motivation;
        }

        public void setMotivation(String motivation) {
            this.motivation = motivation;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Root object exposed to the page; its item list is empty when the service returns no order.
     */
    public class Transaction {
        private List<Item> items = new ArrayList<>();

        public List<Item> getItems() {
            return items;
        }

        public void setItems(List<Item> items) {
            this.items = items;
        }
    }

    /**
     * Logger
     */
    protected static final Logger logger = LoggerFactory.getLogger(TransactionDetailsTagLib.class);

    /**
     * Identifier sent to the back-office order lookup.
     */
    private String transactionUuid;

    /**
     * Name of the page attribute that receives the Transaction.
     */
    private String var;

    public void setTransactionUuid(String transactionUuid) {
        this.transactionUuid = transactionUuid;
    }

    public void setVar(String var) {
        this.var = var;
    }

    @Override
    public int doStartTag() throws JspException {
        // If a RepositoryException or JSONException is thrown below, the attribute stays absent
        // instead of holding an earlier result.
        pageContext.removeAttribute(var);

        RenderContext renderContext = getRenderContext();

        try {

            StoreProviderFactory storeProviderFactory = StoreProviderFactory.getInstance();
            // Picks the store client configured for the current site.
            StoreClient client = storeProviderFactory.getClient(renderContext.getSite().getIdentifier());

            // A null result skips parsing, but an empty Transaction is still stored below.
            JsonSource jsontransaction = BackofficeClient.getOrderDetail(client, transactionUuid);

            Transaction transaction = new Transaction();

            if (jsontransaction != null) {
                // The JSON is expected to contain a "cartItems" array; each element becomes one
                // Item.
                JsonSource items = jsontransaction.get("cartItems");
                for(int i = 0; i < items.size(); i++) {
                    JsonSource jsonitem = items.get(i);

                    Item item = new Item();
                    // The product id sits in a nested path, principal then product then id.
                    item.setProductId(jsonitem.get("principal", "product", "id").getString());
                    item.setCode(jsonitem.get("code").getString());
                    item.setQuantity(jsonitem.get("quantity").getLong());
                    item.setUuid(jsonitem.get("uuid").getString());

                    JsonSource jsonreturns = jsonitem.get("bOReturnedItems");
                    for (int j = 0; j < jsonreturns.size(); j++) {
                        JsonSource jsonreturn = jsonreturns.get(j);

                        Return aReturn = new Return();
                        aReturn.setDateCreated(new Date(jsonreturn.get("dateCreated").getLong()));
                        aReturn.setLastUpdated(new Date(jsonreturn.get("lastUpdated").getLong()));
                        aReturn.setQuantity(jsonreturn.get("quantity").getLong());
                        aReturn.setRefundeded(jsonreturn.get("refunded").getLong());
                        aReturn.setTotalRefundeded(jsonreturn.get("totalRefundeded").getLong());
                        aReturn.setStatus(jsonreturn.get("status").getString());

                        // Set to false by any refused detail; it decides whether this return's
                        // quantity is added to the item total.
                        boolean countReturn = true;

                        JsonSource jsonreturnDetails = jsonreturn.get("boReturns");
                        for(int k = 0; k < jsonreturnDetails.size(); k++) {
                            JsonSource jsonreturnDetail = jsonreturnDetails.get(k);

                            ReturnDetail aReturnDetail = new ReturnDetail();
                            aReturnDetail.setDateCreated(new Date(jsonreturnDetail.get("dateCreated").getLong()));
                            aReturnDetail.setLastUpdated(new Date(jsonreturnDetail.get("lastUpdated").getLong()));
                            aReturnDetail.setMotivation(jsonreturnDetail.get("motivation").getString());
                            aReturnDetail.setUuid(jsonreturnDetail.get("uuid").getString());
                            aReturnDetail.setStatus(jsonreturnDetail.get("status").getString());

                            // One refused detail excludes the whole return. Example: returns of
                            // quantity 2 and 3, where the second has a RETURN_REFUSED detail, give
                            // sumReturned 2.
                            if("RETURN_REFUSED".equals(aReturnDetail.getStatus())) countReturn = false;

                            aReturn.getReturns().add(aReturnDetail);
                        }
                        // The return is kept in the item's list even when it is not counted.
                        item.getReturns().add(aReturn);
                        // Runs only after every detail has been checked, so a refusal anywhere in
                        // the list takes effect.
                        if(countReturn) item.setSumReturned(item.getSumReturned()+aReturn.getQuantity());
                    }

                    JsonSource jsondelivery = jsonitem.get("bODelivery");
                    // Without this check, orders without a shipment would still get an empty
                    // Delivery.
                    if(jsondelivery.isNotNull()) {
                        Delivery delivery = new Delivery();

                        delivery.setUuid(jsondelivery.get("uuid").getString());
                        delivery.setStatus(jsondelivery.get("status").getString());
                        delivery.setTracking(jsondelivery.get("tracking").getString());

                        item.setDelivery(delivery);
                    }

                    transaction.getItems().add(item);
                }
            }

            // Runs only if parsing finished, so a partly built Transaction is never published.
            pageContext.setAttribute(var, transaction);


        } catch (RepositoryException ex) {
            // Repository and JSON failures are logged and rendering goes on without the attribute.
            logger.error(ex.getMessage(), ex);
        } catch (JSONException ex) {
            logger.error(ex.getMessage(), ex);
        }

        return super.doStartTag();
    }

    @Override
    public int doEndTag() throws JspException {
        // Only inherited state is reset; var and transactionUuid keep their values.
        resetState();
        return super.doEndTag();
    }

}
