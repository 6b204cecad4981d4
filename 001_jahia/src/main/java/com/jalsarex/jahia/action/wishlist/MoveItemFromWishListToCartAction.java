/*
 * Moves one wishlist entry into the cart for the signed-in user. It reads the entry's SKU
 * reference and that SKU's order limits, and checks any maximum against what the cart already
 * holds. It then adds the SKU's minimum quantity to the cart and flushes the cached cart. Finally
 * it removes the entry from the wishlist and flushes the cached wishlist. Cart-side failures use
 * cart.addItem.error message keys and wishlist-side failures use wishlist.moveItemToCart.error
 * keys; every response is HTTP 200.
 */
package com.jalsarex.jahia.action.wishlist;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.cmd.AddItemToCartCommand;
import com.jalsarex.jahia.client.cart.exception.AddItemToCartException;
import com.jalsarex.jahia.client.wishlist.WishListClient;
import com.jalsarex.jahia.client.wishlist.exception.RemoveItemFromWishListException;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.model.Wishlist;
import com.jalsarex.jahia.util.CFRequestContext;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRContentUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;
import org.json.JSONObject;

public class MoveItemFromWishListToCartAction extends AbstractWishlistAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject json = new JSONObject();
        try {
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            // With no signed-in user nothing is done, and the response is an empty JSON object
            // with neither success nor msg.
            if (userInfos != null) {
                StoreDataSource dataSource = getStoreDataSource(renderContext);
                // The entry node's uuid property identifies the entry to the wishlist service when
                // it is removed.
                String wishItemUuid = resource.getNode().getPropertyAsString("uuid");
                Wishlist wrapper = getWishListWrapper(dataSource);
                JCRNodeWrapper skuNode = (JCRNodeWrapper) resource.getNode().getProperty("sku").getNode();
                // Nearest store:product ancestor of the SKU; it is used only to build the product
                // URL for the cart command.
                JCRNodeWrapper productNode = JCRContentUtils.getParentOfType(skuNode, "store:product");
                long maxOrder = skuNode.getProperty("maxOrder").getLong();
                long minOrder = skuNode.getProperty("minOrder").getLong();
                // A minimum of 0 is raised to 1, so a zero minimum still adds one unit.
                if(minOrder==0){
                    minOrder = 1;
                }
                // A maximum of -1 skips both the cap check and the cart fetch.
                if (maxOrder != -1) {
                    long ordredQuantity = 0;
                    StoreProviderFactory storeProviderFactory = StoreProviderFactory.getInstance();
                    // The cart for this check is read with a client the factory looks up by site
                    // identifier, which is separate from the client used for the add below.
                    StoreClient client = storeProviderFactory.getClient(renderContext.getSite().getIdentifier());
                    JsonSource cart = CartClient.getCart(client);
                    if (cart.get("cartItemVOs").isNotNull()) {
                        JsonSource jsonCartItemsVOs = cart.get("cartItemVOs");
                        for (int i = 0; i < jsonCartItemsVOs.size(); i++) {
                            JsonSource jsonSku = jsonCartItemsVOs.get(i);
                            if (jsonSku.isNotNull()) {
                                String ordredSku = jsonSku.get("skuId").getString();
                                // SKU ids are compared as strings. If several cart lines match,
                                // the quantity of the last one is used.
                                if (ordredSku.equals(skuNode.getProperty("id").getString())) {
                                    ordredQuantity = jsonSku.get("quantity").getLong();
                                }
                            }
                        }
                    }
                    // The cap is checked against the cart quantity plus the minOrder units added.
                    // With 1 in the cart, minOrder 2 and maxOrder 3 the check passes; with
                    // maxOrder 2 it throws quantity.exceeded.
                    long quantityToAdd = ordredQuantity + minOrder;
                    if (quantityToAdd > maxOrder) {
                        // Caught below and rendered as cart.addItem.error.quantity.exceeded.
                        throw new AddItemToCartException("quantity.exceeded");
                    }
                }
                AddItemToCartCommand cmd = new AddItemToCartCommand();
                cmd.setProductUrl(buildURL(req, renderContext, resource, productNode, true));
                cmd.setSkuId(skuNode.getProperty("id").getLong());
                // The long is cast to int, and the cart receives minOrder units.
                cmd.setQuantity((int) minOrder);
                StoreClient client = getStoreClient(renderContext);
                CartClient.addItemToCart(client, cmd);
                // The cart cache is flushed right after the add, before the wishlist removal.
                getStoreDataSource(renderContext).flushCart();

                // Runs only after the cart add has succeeded. If it fails, the item stays in the
                // cart and the response reports failure under the RemoveItemFromWishListException
                // message key.
                WishListClient.removeItemFromWishList(getStoreClient(renderContext), wrapper.getWishlistListUuid(), wrapper.getWishlistUuid(), wishItemUuid, userInfos.getEmail());
                flushWishlist(dataSource);

                json.put("success", true);
                json.put("msg", getMessage(renderContext, "wishlist.moveItemToCart.success"));
            }
        } catch (AddItemToCartException ex) {
            json.put("success", false);
            // The exception's arguments are passed on to the message lookup for interpolation.
            json.put("msg", getMessage(renderContext, "cart.addItem.error." + ex.getMessage(), ex.getArgs()));
        } catch (RemoveItemFromWishListException ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.moveItemToCart.error." + ex.getMessage()));
        } catch (Exception ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.moveItemToCart.error.unknown"));
            logger.error("Unabled to mode product from wishlist to cart", ex);
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }
}
