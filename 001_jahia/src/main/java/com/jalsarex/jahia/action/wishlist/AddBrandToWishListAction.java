/*
 * Adds the brand node behind the resource to the signed-in user's wishlist and answers with JSON.
 * It resolves the user and the wishlist, sends an add command to the store's wishlist service and
 * flushes the cached wishlist. It then searches the user's wishlist nodes in the repository for
 * the entry that references this brand, so the client gets that entry's path. Every outcome,
 * failures included, goes back with HTTP 200; only the success flag and the message differ.
 */
package com.jalsarex.jahia.action.wishlist;

import com.jalsarex.jahia.client.wishlist.WishListClient;
import com.jalsarex.jahia.client.wishlist.cmd.AddBrandToWishListCommand;
import com.jalsarex.jahia.client.wishlist.exception.AddBrandToWishListException;
import com.jalsarex.jahia.client.wishlist.exception.AddWishListException;
import com.jalsarex.jahia.datasource.StoreDataSource;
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

public class AddBrandToWishListAction extends AbstractWishlistAction {
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject json = new JSONObject();
        // Path of the brand node, later compared with the node each wish-brand entry references to
        // find the entry just created.
        String brandPath = resource.getNode().getPath();
        try {
            UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
            if (userInfos == null) {
                // The exception message becomes the suffix of the message key, so this yields
                // wishlist.addBrand.error.unknown.
                throw new AddBrandToWishListException("unknown");
            }
            StoreDataSource dataSource = getStoreDataSource(renderContext);
            Wishlist wrapper = getWishListWrapper(dataSource);

            String name = resource.getNode().getPropertyAsString("name");
            String brand = resource.getNode().getPropertyAsString("id");
            // The brand's name and id properties and the user's email make up the command; the two
            // uuids passed with it select the wishlist list and the wishlist inside it.
            AddBrandToWishListCommand model = new AddBrandToWishListCommand(name, brand, userInfos.getEmail());
            WishListClient.addBrandToWishList(getStoreClient(renderContext), wrapper.getWishlistListUuid(), wrapper.getWishlistUuid(), model);
            flushWishlist(dataSource);
            // The user's wishlist container sits under the data source mount point, at a child
            // named wishlist followed directly by the user uuid, with no separator.
            JCRNodeWrapper wishlistList = session.getNode((dataSource.getMountPoint() + "/wishlist" + userInfos.getUuid()));
            List<JCRNodeWrapper> wishLists = JCRContentUtils.getNodes(wishlistList, "store:wishlist");
            //Récupération de la wishlist de l'utilisateur
            if (!wishLists.isEmpty()) {
                // Only the first store:wishlist child is searched.
                JCRNodeWrapper wishList = wishLists.get(0);
                if (wishList.hasNode("brands")) {
                    List<JCRNodeWrapper> wishBrands = JCRContentUtils.getNodes(wishList.getNode("brands"), "store:wishBrand");
                    for (JCRNodeWrapper wishBrand : wishBrands) {
                        if(wishBrand.hasProperty("brand")) {
                            // Entries without a brand reference are skipped, and the first entry
                            // whose reference resolves to this brand's path supplies wishitem. If
                            // none matches, the response has no wishitem key but still reports
                            // success.
                            if(brandPath.equals(wishBrand.getProperty("brand").getNode().getPath())) {
                                json.put("wishitem", wishBrand.getPath());
                                break;
                            }
                        }
                    }
                }
            }
            flushWishlist(dataSource);

            json.put("success", true);
            json.put("msg", getMessage(renderContext, "wishlist.addBrand.success"));
        } catch (AddWishListException ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.addBrand.error.unknown"));
        } catch (AddBrandToWishListException ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.addBrand.error." + ex.getMessage()));
        } catch (Exception ex) {
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "wishlist.addBrand.error.unknown"));
            logger.error("Unabled to add brand to wishlist", ex);
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }
}
