/*
 * Store-side datasource adding store-specific operations to the generic routing: looking up
 * categories, brands and tags by id, reading a tracking value from a cookie, and flushing cart
 * output, product stock or the whole data cache. init extends the base setup by configuring a
 * StoreDataSourceCache with the client's store code when such a cache was injected beforehand.
 * Lookups delegate to per-type sub-datasource fields set independently of the routing list.
 */
package com.jalsarex.jahia.datasource;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.cookie.CookiesManager;
import com.jalsarex.jahia.datasource.cache.StoreDataSourceCache;
import com.jalsarex.jahia.datasource.store.BrandExternalSubDataSource;
import com.jalsarex.jahia.datasource.store.CategoryExternalSubDataSource;
import com.jalsarex.jahia.datasource.store.ProductExternalSubDataSource;
import com.jalsarex.jahia.datasource.store.TagExternalSubDataSource;
import com.jalsarex.jahia.factory.AbstractProviderFactory;
import com.jalsarex.jahia.util.ExternalDataProperties;

import javax.jcr.RepositoryException;

import org.jahia.services.cache.CacheHelper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.json.JSONException;

public class StoreDataSource extends AbstractExternalDataSource<StoreClient> {

	private BrandExternalSubDataSource brandExternalDataSource;
	private CategoryExternalSubDataSource categoryExternalDataSource;
	private TagExternalSubDataSource tagExternalDataSource;
	private ProductExternalSubDataSource productExternalDataSource;

	public void init(AbstractProviderFactory providerFactory, String mountPoint, JCRSiteNode site) throws RepositoryException {
		super.init(providerFactory, mountPoint, site);

		// Only an injected cache is seen here, since nothing has called getCache yet; when it is a
		// StoreDataSourceCache the client must already be set, because its store code is read.
		if (this.dataSourceCache != null && this.dataSourceCache instanceof StoreDataSourceCache){
			StoreDataSourceCache storeDataSourceCache = (StoreDataSourceCache) this.dataSourceCache;
			storeDataSourceCache.setStoreCode(this.client.getStoreCode());
			storeDataSourceCache.init();
		}
	}

	/**
	 * Reads the cookie named by the client; when it is absent, fetches the cart through CartClient
	 * and reads the cookie again, which can still yield null. Returns null when no client is set.
	 */
	public String getTracking() {
		if (client != null) {
			final String cookieName = client.getTrackingName();
			String tracking = CookiesManager.getValue(cookieName);

			if (tracking == null) {
				CartClient.getCartForInitTracking(client);
				tracking = CookiesManager.getValue(cookieName);
			}
							
			return tracking;
		}
		return null;
	}

	public ExternalDataProperties getCategoryById(String categoryId) throws JSONException {
		return categoryExternalDataSource.getCategoryById(this, client, categoryId);
	}

	public ExternalDataProperties getBrandById(String brandId) throws JSONException {
		return brandExternalDataSource.getBrandById(this, client, brandId);
	}

	public ExternalDataProperties getTagById(String tagId) throws JSONException {
		return tagExternalDataSource.getTagById(this, client, tagId);
	}

	public void flushCart() throws RepositoryException {
		String tracking = getTracking();
		// Without a tracking value there is no cart path to flush, so nothing happens; the value
		// is appended directly after /cart under the mount point.
		if (tracking != null) {
			CacheHelper.flushOutputCachesForPath(getMountPoint() + "/cart"+ tracking,false);
		}
	}

	public void flushAllCache() throws JSONException {
		// Uses the field directly, so a cache must already have been injected or created by an
		// earlier getCache call.
		this.dataSourceCache.removeAll();
	}

    public void flushProductStock(String productRef) throws JSONException {
        this.productExternalDataSource.flushProductStock(this, productRef);
    }

	/**
	 * Has the same effect as the inherited setClient.
	 */
	public void setStoreClient(StoreClient storeClient) {
		this.client = storeClient;
	}
	public void setBrandExternalDataSource(BrandExternalSubDataSource brandExternalDataSource) {
		this.brandExternalDataSource = brandExternalDataSource;
	}
	public void setCategoryExternalDataSource(CategoryExternalSubDataSource categoryExternalDataSource) {
		this.categoryExternalDataSource = categoryExternalDataSource;
	}
	public void setTagExternalDataSource(TagExternalSubDataSource tagExternalDataSource) {
		this.tagExternalDataSource = tagExternalDataSource;
	}
	public void setProductExternalDataSource(ProductExternalSubDataSource productExternalDataSource) {
		this.productExternalDataSource = productExternalDataSource;
	}
}
