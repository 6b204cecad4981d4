/*
 * Flushes store caches for each site whose store settings match both the request's store code and
 * security token. A JCR-SQL2 query selects matching store:storeSettings nodes; each match's parent
 * is treated as its site. That site's store data source is emptied, together with the Jahia output
 * caches under its mount point. Requests that match nothing change nothing and still get OK.
 */
package com.jalsarex.jahia.action;

import com.jalsarex.jahia.datasource.StoreDataSource;

import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.servlet.http.HttpServletRequest;

import org.jahia.bin.ActionResult;
import org.jahia.services.cache.CacheHelper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;

public class ClearAllCacheAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                  JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        String storeCode = req.getParameter("storeCode");
        String secret = req.getParameter("secret");
        QueryManager qm = session.getWorkspace().getQueryManager();
        // Both values are compared inside the same query, so a wrong token simply returns no nodes
        // instead of raising an error.
        Query query = qm.createQuery("select * FROM [store:storeSettings] where ['store:storeCode']='"
                + escapeSqlLiteral(storeCode) + "' and ['store:securityToken']='" + escapeSqlLiteral(secret) + "'",
                Query.JCR_SQL2);
        NodeIterator iterator = query.execute().getNodes();
        while (iterator.hasNext()) {
            // The cast relies on each settings node sitting directly under its site node.
            JCRSiteNode site = (JCRSiteNode) (iterator.nextNode()).getParent();
            StoreDataSource dataSource = getStoreDataSource(site.getIdentifier());
            // Sites with no store data source are skipped without error.
            if (dataSource != null) {
                dataSource.flushAllCache();
                CacheHelper.flushOutputCachesForPath(dataSource.getMountPoint(), true);
            }
        }
        // OK is returned whether zero or many sites were flushed.
        return ActionResult.OK;
    }

    // Doubles single quotes so the value cannot leave its JCR-SQL2 string literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
