/*
 * Serves a Jahia-mounted external repository by routing each path lookup, child listing, existence
 * check and search to a list of sub-datasources. A sub-datasource claims a path through isMatches,
 * or a query through its supported node types. The first match in list order handles the call, so
 * list order decides any overlap. The client and the list must be injected before any lookup, and
 * init must run before language-dependent work. Query results pass through a lazily created cache,
 * and JSON failures are logged and turned into empty or missing results.
 */
package com.jalsarex.jahia.datasource;

import com.jalsarex.jahia.client.CommonWebClient;
import com.jalsarex.jahia.datasource.cache.DataSourceCache;
import com.jalsarex.jahia.datasource.cache.QueryCache;
import com.jalsarex.jahia.datasource.cache.SessionProxy;
import com.jalsarex.jahia.datasource.cache.SimpleDataSourceCache;
import com.jalsarex.jahia.datasource.cache.SimpleQueryCache;
import com.jalsarex.jahia.factory.AbstractProviderFactory;
import com.jalsarex.jahia.query.PathQueryParser;
import com.jalsarex.jahia.query.QueryParser;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.ArrayUtils;
import org.jahia.modules.external.ExternalData;
import org.jahia.modules.external.ExternalDataSource;
import org.jahia.modules.external.ExternalQuery;
import org.jahia.modules.external.query.QueryHelper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jalsarex External Data Source for use as a mounted repository in JCR.
 * 
 */
public abstract class AbstractExternalDataSource<C extends CommonWebClient> implements ExternalDataSource, ExternalDataSource.Initializable, ExternalDataSource.Searchable {

	protected static final Logger logger = LoggerFactory.getLogger(AbstractExternalDataSource.class);
	
	/**
	 * Kept only so stop can unmount this provider; both it and siteIdentifier must be non-null for
	 * unmounting to happen.
	 */
	private AbstractProviderFactory providerFactory;
	private String siteIdentifier = null;
	protected String mountPoint = null;
	/**
	 * Active live languages of the site; empty when init received no site, and null until init
	 * runs.
	 */
	protected Set<String> availableLanguages = null;

	protected C client;
	/**
	 * Scanned in order by every routing method; the first matching entry handles the call and
	 * later entries are not consulted.
	 */
	protected List<AbstractExternalSubDataSource<? extends AbstractExternalDataSource, C>> datasources;
	/**
	 * Union of every sub-datasource's node types, filled on the first call to
	 * getSupportedNodeTypes.
	 */
	private Set<String> supportedNodeTypes;

	protected DataSourceCache dataSourceCache;
	protected QueryCache queryCache;

	/**
	 * Records the factory, mount point and site data; with a null site there is no identifier, so
	 * stop will not unmount anything.
	 */
	public void init(AbstractProviderFactory providerFactory, String mountPoint, JCRSiteNode site) throws RepositoryException {
		this.providerFactory = providerFactory;
		this.siteIdentifier = (site != null) ? site.getIdentifier() : null;
		this.mountPoint = mountPoint;
		this.availableLanguages = (site != null) ? site.getActiveLiveLanguages() : Collections.<String>emptySet();
	}

	public void start() {
	}

	public void stop() {
		if (this.providerFactory != null && this.siteIdentifier != null) {
			this.providerFactory.unmountProvider(this.siteIdentifier);
		}
	}

	public DataSourceCache getCache() {
		// Built on first use through SessionProxy.newProxy over SimpleDataSourceCache, unless a
		// cache was injected through the setter beforehand.
		if (this.dataSourceCache == null) {
			this.dataSourceCache = SessionProxy.newProxy(DataSourceCache.class, SimpleDataSourceCache.class);
		}
		return this.dataSourceCache;
	}
	public void setDataSourceCache(DataSourceCache dataSourceCache) {
		this.dataSourceCache = dataSourceCache;
	}

	public QueryCache getQueryCache() {
		if (this.queryCache == null) {
			this.queryCache = SessionProxy.newProxy(QueryCache.class, SimpleQueryCache.class);
		}
		return this.queryCache;
	}
	public void setQueryCache(QueryCache queryCache) {
		this.queryCache = queryCache;
	}

	public boolean isSupportsUuid() {
		return false;
	}

	public boolean isSupportsHierarchicalIdentifiers() {
		return true;
	}

	public boolean itemExists(final String path) {
		return itemExists(new PathMatcher(path));
	}

	/**
	 * Hierarchical identifiers are enabled, so an identifier is handled as the item's path; a
	 * missing path is reported as ItemNotFoundException instead.
	 */
	public ExternalData getItemByIdentifier(final String identifier) throws ItemNotFoundException {
		try {
			return getItemByPath(identifier);
		} catch (PathNotFoundException ex) {
			throw new ItemNotFoundException("The node with identifier '" + identifier + "' doesn't exist.");
		}
	}

	/**
	 * A JSON error is logged and then treated like a missing node, so callers see
	 * PathNotFoundException rather than a parse error.
	 */
	public ExternalData getItemByPath(String path) throws PathNotFoundException {
		ExternalDataProperties externalData = null;
		try {
			externalData = getExternalDataPropertiesByPath(path);
		} catch (JSONException ex) {
			logger.error(ex.getMessage(), ex);
		}
		if (externalData != null) {
			return externalData.getExternalData();
		}
		throw new PathNotFoundException("No node for '" + path + "'");
	}

	@SuppressWarnings("unchecked")
	public List<String> getChildren(String path) throws RepositoryException {
		try {
			// true asks for cached data; a null list from the sub-datasource and a logged JSON
			// error both become an empty list.
			List<String> children = getChildrenByPath(new PathMatcher(path), true);
			if (children != null) {
				return children;
			}
		} catch (JSONException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return Collections.<String>emptyList();
	}

	public List<String> search(ExternalQuery query) throws RepositoryException {
		List<String> result = null;
		try {
			// The node type of the query source is what executeQuery uses to pick a
			// sub-datasource.
			final String nodeType = QueryHelper.getNodeType(query.getSource());
			final PathQueryParser queryParser = new PathQueryParser();
			queryParser.parse(query);
			result = executeQuery(nodeType, query);
		} catch (JSONException ex) {
			logger.error(ex.getMessage(), ex);
		}
		if (result == null) {
			result = Collections.<String>emptyList();
		}
		return result;
	}

	/* ***
	 *
	 * RECUPERATION DE DONNEES
	 *
	 * *** */

	public ExternalDataProperties getExternalDataPropertiesByPath(String path) throws JSONException {
		// Always requests cached data, and converts a JSON error into null after logging it.
		try {
			return getExternalDataPropertiesByPath(new PathMatcher(path), true);
		} catch (JSONException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/* ***
	 *
	 * CONSTRUCTION DE DONNEES
	 *
	 * createExternalData
	 *
	 * *** */

	public ExternalDataProperties createExternalData(String type, PathMatcher path) {
		return new ExternalDataProperties(mountPoint, type, path.getSource());
	}

	public ExternalDataProperties createExternalData(String type, String path) {
		return new ExternalDataProperties(mountPoint, type, path);
	}

	/* ***
	 *
	 * METHODES INTERNES
	 *
	 * *** */

	protected boolean isMatches(QueryParser parser, ExternalDataProperties externalData) {
		// True only when the item exists and the parser accepts its path relative to the mount
		// point.
		return externalData != null
				&& parser.isMatchPath(mountPoint, externalData.getPath());
	}
	
	// Getters

	public String getMountPoint() {
		return mountPoint;
	}

	public Set<String> getAvailableLanguages() {
		return availableLanguages;
	}

	protected boolean itemExists(final PathMatcher path) {
		for (AbstractExternalSubDataSource ds : datasources) {
			if (ds.isMatches(path)) {
				return true;
			}
		}
		return false;
	}

	protected ExternalDataProperties getExternalDataPropertiesByPath(final PathMatcher path, final boolean useCache) throws JSONException {
		// Paths ending in .html or .default are never resolved: for example /a/item.html returns
		// null without asking any sub-datasource.
		if (path.getSource().endsWith(".html") || path.getSource().endsWith(".default")) {
			return null;
		}
		for (AbstractExternalSubDataSource ds : datasources) {
			if (ds.isMatches(path)) {
				return ds.getExternalDataPropertiesByPath(this, client, path, useCache);
			}
		}
		return null;
	}

	protected List<String> getChildrenByPath(final PathMatcher path, final boolean useCache) throws JSONException {
		for (AbstractExternalSubDataSource ds : datasources) {
			if (ds.isMatches(path)) {
				return ds.getChildrenByPath(this, client, path, useCache);
			}
		}
		return Collections.<String>emptyList();
	}

	protected List<String> executeQuery(String nodeType, ExternalQuery query) throws RepositoryException, JSONException {
		for (AbstractExternalSubDataSource ds : datasources) {
			// The first sub-datasource listing nodeType answers; its result, with null stored as
			// an empty list, is cached under the query, so repeating the same query skips the
			// sub-datasource.
			if (ArrayUtils.contains(ds.getSupportedNodeTypes(), nodeType)) {
				List<String> result = getQueryCache().get(query);
				if (result == null) {
					result = ds.executeQuery(this, client, nodeType, query);
					if (result == null) {
						result = Collections.<String>emptyList();
					}
					getQueryCache().set(query, result);
				}
				return result;
			}
		}
		return Collections.<String>emptyList();
	}

	//	Accesseurs
	public C getClient() {
		return client;
	}

	public void setClient(C client) {
		this.client = client;
	}

	public Set<String> getSupportedNodeTypes() {
		// Computed once; a datasource list set after the first call is not reflected in the
		// returned set.
		if (supportedNodeTypes == null) {
			supportedNodeTypes = new HashSet<String>();
			for (AbstractExternalSubDataSource ds : datasources) {
				Collections.addAll(supportedNodeTypes, ds.getSupportedNodeTypes());
			}
		}
		return supportedNodeTypes;
	}

	public void setDatasources(List<AbstractExternalSubDataSource<? extends AbstractExternalDataSource, C>> datasources) {
		this.datasources = datasources;
	}
	
}
