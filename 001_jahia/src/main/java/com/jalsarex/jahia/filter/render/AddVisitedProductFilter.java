/*
 * When the site has a store client, schedules a background job that runs at the end of the
 * request, and the filter then continues the chain unchanged. prepare reads the product id from
 * the rendered node and captures the current cookie content. It passes both to Job through the
 * Quartz job data map, together with the site's data source and client. Job rebuilds a
 * CookiesManager from that content and fetches the product through ProductClient. It then flushes
 * the output caches under the data source's visited-products path.
 */
package com.jalsarex.jahia.filter.render;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.product.ProductClient;
import com.jalsarex.jahia.cookie.CookiesManager;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.factory.StoreProviderFactory;

import java.util.Map;

import javax.jcr.RepositoryException;

import org.jahia.registries.ServicesRegistry;
import org.jahia.services.cache.CacheHelper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.filter.RenderChain;
import org.jahia.services.scheduler.BackgroundJob;
import org.json.JSONException;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to put a product in a cookie when visited, so it can be shown in the
 * visited product list
 */

public class AddVisitedProductFilter extends CommerceFactoryFilter {

    private final static Logger logger = LoggerFactory.getLogger(AddVisitedProductFilter.class);

    /**
     * Job data map keys; prepare writes each of them and Job reads each of them back.
     */
    public static final String COOKIES_CONTENT = "cookiesContent";

    public static final String DATA_SOURCE = "dataSource";
    public static final String STORE_CLIENT = "storeClient";
    public static final String PRODUCT_ID = "productId";

    private StoreProviderFactory storeProviderFactory;

    public void setStoreProviderFactory(StoreProviderFactory storeProviderFactory) {
        this.storeProviderFactory = storeProviderFactory;
    }

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        // Fetched even when the client turns out to be null; only the job uses it.
        final StoreDataSource dataSource = getDataSource(renderContext);
        final StoreClient client = getStoreClient(renderContext);

        if (client != null) {

            // The id comes from the node's "id" property, not from the node's JCR identifier.
            final String productId = resource.getNode().getPropertyAsString("id");

            // Fetching the product is done in a background job scheduled at
            // the end of the request
            JobDetail jobDetail = BackgroundJob.createJahiaJob("Cache flush", Job.class);
            // Non-durable, so Quartz drops the job once it has no trigger left instead of keeping
            // it stored.
            jobDetail.setDurability(false);
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            jobDataMap.put(DATA_SOURCE, dataSource);
            jobDataMap.put(STORE_CLIENT, client);
            jobDataMap.put(PRODUCT_ID, productId);
            // A snapshot taken now, while the request is being rendered, because the job runs
            // later and builds its own CookiesManager from it.
            jobDataMap.put(COOKIES_CONTENT, CookiesManager.getCookiesContent());
            ServicesRegistry.getInstance().getSchedulerService().scheduleJobAtEndOfRequest(jobDetail, true);
        }

        // Adding the job never changes this filter's outcome; rendering always goes on through the
        // parent class.
        return super.prepare(renderContext, resource, chain);
    }

    private StoreClient getStoreClient(final RenderContext renderContext) throws RepositoryException {

        return storeProviderFactory.getClient(renderContext.getSite().getIdentifier());
    }

    private StoreDataSource getDataSource(final RenderContext renderContext) throws RepositoryException {
        return storeProviderFactory.getDataSource(renderContext.getSite().getIdentifier());
    }

    public static class Job extends BackgroundJob {

        @Override
        public void executeJahiaJob(JobExecutionContext jobExecutionContext) throws Exception {

            try {
                final JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();

                @SuppressWarnings("rawtypes")
                final Map cookiesContent = (Map) jobDataMap.get(COOKIES_CONTENT);

                // Restores the captured cookie content into a new CookiesManager before the
                // product is fetched.
                CookiesManager.initNewCookiesManager(cookiesContent);

                final StoreDataSource dataSource = (StoreDataSource) jobDataMap.get(DATA_SOURCE);
                final StoreClient client = (StoreClient) jobDataMap.get(STORE_CLIENT);
                final String productId = jobDataMap.getString(PRODUCT_ID);

                ProductClient.getProductById(client, productId, true);

                // The tracking value is appended straight after "/visitedProducts" with no
                // separator added by this code.
                String path = dataSource.getMountPoint() + "/visitedProducts" + dataSource.getTracking();
                CacheHelper.flushOutputCachesForPath(path, false);
            } catch (JSONException e) {
                AddVisitedProductFilter.logger.error(e.getMessage(), e);
            }
        }
    }

}
