/*
 * Gives the wishlist actions one shared wishlist sub-data-source: subclasses resolve the current
 * user's wishlist through it and flush its cached list after each change. The sub-data-source must
 * be set before either helper runs.
 */
package com.jalsarex.jahia.action.wishlist;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.wishlist.exception.AddWishListException;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.datasource.store.WishListExternalSubDataSource;
import com.jalsarex.jahia.model.Wishlist;

import org.json.JSONException;

public abstract class AbstractWishlistAction extends AbstractCFAction {
	private WishListExternalSubDataSource wishListExternalDataSource;

	public void setWishListExternalDataSource(
			WishListExternalSubDataSource wishListExternalDataSource) {
		this.wishListExternalDataSource = wishListExternalDataSource;
	}

	/**
	 * Passes the store data source together with that data source's own client, so the lookup runs
	 * against the store the caller resolved.
	 */
	protected Wishlist getWishListWrapper(StoreDataSource dataSource)
			throws JSONException, AddWishListException {
		return wishListExternalDataSource.getWishListWrapper(dataSource,
				dataSource.getClient());
	}

	protected void flushWishlist(StoreDataSource dataSource)
			throws JSONException {
		wishListExternalDataSource.flushWishListList(dataSource);
	}
}
