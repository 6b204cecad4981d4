/*
 * Adds the category node behind the resource to the signed-in user's wishlist through the store's
 * wishlist service, then answers with JSON. After the add and a flush of the cached wishlist, it
 * reads the user's wishlist nodes from the repository. There it finds the new category entry and
 * returns its path as wishitem. Every result goes back with HTTP 200; the success flag and a
 * localized message give the outcome.
 */
package com.jalsarex.jahia.action.wishlist;

import com.jalsarex.jahia.client.wishlist.WishListClient;
import com.jalsarex.jahia.client.wishlist.cmd.AddCategoryToWishListCommand;
import com.jalsarex.jahia.client.wishlist.exception.AddCategoryToWishListException;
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

public class AddCategoryToWishListAction extends AbstractWishlistAction {
   @Override
   public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
      JSONObject json = new JSONObject();
      // Kept so it can be matched against the category that each store:wishCategory entry
      // references.
      String categoryPath = resource.getNode().getPath();
      try {
         UserInfos userInfos = CFRequestContext.getConnectedUserInfos();
         if (userInfos == null) {
            // The catch below appends this message, unknown, to wishlist.addCategory.error to form
            // the message key.
            throw new AddCategoryToWishListException("unknown");
         }
         StoreDataSource dataSource = getStoreDataSource(renderContext);
         Wishlist wrapper = getWishListWrapper(dataSource);

         String name = resource.getNode().getPropertyAsString("name");
         String category = resource.getNode().getPropertyAsString("id");
         // Built from the category node's name and id properties and the user's email; the
         // wrapper's two uuids pick the wishlist list and the wishlist within it.
         AddCategoryToWishListCommand model = new AddCategoryToWishListCommand(name, category, userInfos.getEmail());
         WishListClient.addCategoryToWishList(getStoreClient(renderContext), wrapper.getWishlistListUuid(), wrapper.getWishlistUuid(), model);
         flushWishlist(dataSource);
         // The path is the mount point plus "/wishlist" with the user uuid joined on directly.
         JCRNodeWrapper wishlistList = session.getNode((dataSource.getMountPoint() + "/wishlist" + userInfos.getUuid()));
         List<JCRNodeWrapper> wishLists = JCRContentUtils.getNodes(wishlistList, "store:wishlist");
         //Récupération de la wishlist de l'utilisateur
         if (!wishLists.isEmpty()) {
            JCRNodeWrapper wishList = wishLists.get(0);
            // A wishlist without a categories child leaves wishitem unset, and success is still
            // reported.
            if (wishList.hasNode("categories")) {
               List<JCRNodeWrapper> wishCategories = JCRContentUtils.getNodes(wishList.getNode("categories"), "store:wishCategory");
               for (JCRNodeWrapper wishCategory : wishCategories) {
                  if (wishCategory.hasProperty("category")) {
                     // Stops at the first entry that references this category's path; entries
                     // without the category property are passed over.
                     if (categoryPath.equals(wishCategory.getProperty("category").getNode().getPath())) {
                        json.put("wishitem", wishCategory.getPath());
                        break;
                     }
                  }
               }
            }
         }
         flushWishlist(dataSource);
         json.put("success", true);
         // Unlike the brand action, the success message takes the category's displayable name as
         // an argument.
         json.put("msg", getMessage(renderContext, "wishlist.addCategory.success", resource.getNode().getDisplayableName()));
      } catch (AddWishListException ex) {
         json.put("success", false);
         json.put("msg", getMessage(renderContext, "wishlist.addCategory.error.unknown"));
      } catch (AddCategoryToWishListException ex) {
         json.put("success", false);
         json.put("msg", getMessage(renderContext, "wishlist.addCategory.error." + ex.getMessage()));
      } catch (Exception ex) {
         json.put("success", false);
         json.put("msg", getMessage(renderContext, "wishlist.addCategory.error.unknown"));
         logger.error("Unabled to add category to wishlist", ex);
      }
      return new ActionResult(HttpServletResponse.SC_OK, null, json);
   }
}
