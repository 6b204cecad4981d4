/*
 * Cancels a cart that was validated for checkout whenever a page other than the site's checkout
 * page renders. prepare loads the cart through CartClient and stores it in CFRequestContext. If
 * the cart carries a non-empty "validateUuid" and the page is not the checkout page, it cancels
 * the payment with the shipping country and state and reloads the cart. It then adds each item's
 * quantity back to the cached product stock, flushes the data source's cart and clears the
 * validation data from the request context. Finally it redirects to the same URL with empty
 * output. In every other case, including any exception, it returns null and rendering goes on.
 */
package com.jalsarex.jahia.filter.render;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.cmd.CancelPaymentRequest;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.datasource.store.ProductExternalSubDataSource;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.ShippingInfo;
import com.jalsarex.jahia.util.CFFunctions;
import com.jalsarex.jahia.util.CFRequestContext;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.RenderChain;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cancels a validated cart when a page other than the checkout page is
 * rendered, restores the cached stock of its items and reloads the page.
 */
public class CheckoutFilter extends CommerceFactoryFilter {

    private final static Logger logger = LoggerFactory.getLogger(CheckoutFilter.class);
    
    private StoreProviderFactory storeProviderFactory;

    /**
     * Used only by updateCartItemsStock to change the cached stock of each cart item.
     */
    protected ProductExternalSubDataSource productExternalDS;

    public void setStoreProviderFactory(StoreProviderFactory storeProviderFactory) {
        this.storeProviderFactory = storeProviderFactory;
    }

    public void setProductExternalDS(ProductExternalSubDataSource productExternalDS) {
        this.productExternalDS = productExternalDS;
    }

    private StoreClient getStoreClient(final RenderContext renderContext) throws RepositoryException {

        return storeProviderFactory.getClient(renderContext.getSite().getIdentifier());
    }

    private StoreDataSource getStoreDataSource(final RenderContext renderContext) throws RepositoryException {

        return storeProviderFactory.getDataSource(renderContext.getSite().getIdentifier());
    }

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {


        try {
            final StoreClient client = getStoreClient(renderContext);
            if (client == null) {
                // With no store client for the site there is no cart to check, so rendering
                // continues untouched.
                return null;
            }

            // remove final stock if exists
            String uuid = null;
            JsonSource json = CartClient.getCart(client);
            // Stored for the rest of the request even when it is null.
            CFRequestContext.setCart(json);
            if (json != null) {
                // A non-empty validateUuid is what marks the cart as validated; otherwise uuid
                // stays null and the method returns null below.
                uuid = json.get("validateUuid").getString();
            }

            if (StringUtils.isNotEmpty(uuid)) {

                final JCRNodeWrapper checkoutPage = CFFunctions.getCheckoutPage(renderContext.getSite());
                // Pages are compared by node identifier. A null checkout page makes this line
                // throw, and the catch below then logs the error and returns null.
                if (!resource.getNode().getIdentifier().equals(checkoutPage.getIdentifier())) {

                    final ShippingInfo shippingInfo = CFRequestContext.getShippingInfo();
                    final CancelPaymentRequest cmdCancelPayment = new CancelPaymentRequest();
                    // Country and state come from the shipping info held in the request context.
                    cmdCancelPayment.setCountry(shippingInfo.getCountry());
                    cmdCancelPayment.setState(shippingInfo.getState());

                   
                    // cancelPayment
                    CartClient.cancelCart(client, cmdCancelPayment);

                    // update infos
                    json = CartClient.getCart(client);

                    // update stocks
                    updateCartItemsStock(renderContext, json, 1);
                    // The stock update above uses the cart fetched after the cancel, with op 1, so
                    // each item's quantity is added back to the cached stock. The data source's
                    // cart is then flushed.
                    final StoreDataSource ds = getStoreDataSource(renderContext);
                    ds.flushCart();

                    // Cleared so the rest of this request no longer treats the cart as validated,
                    // and its stock, given back above, is not given back again by the checkout.
                    CFRequestContext.setCartValidateUuid(null);
                    CFRequestContext.setTransactionInfos(null);

                    // Reloads the same URL, with its query string, so the page renders again with
                    // the cancelled cart.
                    String queryString = renderContext.getRequest().getQueryString();
                    renderContext.setRedirect(renderContext.getRequest().getRequestURL().toString()
                            + (queryString != null ? "?" + queryString : ""));

                    // Empty output for this resource; the redirect set just above makes the page
                    // load again.
                    return "";
                }
            }
            // null lets the render chain go on normally.
            return null;
        } catch (Exception e) {
            // Every exception, including one raised midway through cancelling or restoring stock,
            // is logged and swallowed. Steps already done are not rolled back.
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * restore stock of items removed by client
     * 
     * @param json
     * @param op
     *            : 1 = store stock , -1 retrieve stock
     * @throws RepositoryException
     */
    private void updateCartItemsStock(RenderContext renderContext, JsonSource json, int op) throws JSONException,
            RepositoryException {

        // Each entry of "cartItemVOs" must carry productId, skuId and quantity.
        JsonSource cartItems = json.get("cartItemVOs");

        // Looked up once per call, not once per item.
        StoreDataSource storeDataSource = getStoreDataSource(renderContext);

        for (int i = 0; i < cartItems.size(); i++) {
            // The stock change is quantity times op: quantity 3 with op 1 adds 3, and with op -1
            // removes 3.
            productExternalDS.updateCachedProductStock(storeDataSource, cartItems.get(i).get("productId").getString(),
                    cartItems.get(i).get("skuId").getString(), cartItems.get(i).get("quantity").getLong() * op);
        }

    }

}
