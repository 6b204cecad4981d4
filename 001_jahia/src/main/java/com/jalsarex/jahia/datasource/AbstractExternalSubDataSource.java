/*
 * Base for sub-datasources that each own part of a mounted tree. A subclass declares which paths
 * and node types it handles and produces data, children and query results. It receives the owning
 * datasource and its client as arguments on every call rather than holding them. Shared helpers
 * flush caches, compare node types, create data objects under the owner's mount point and fill
 * per-language properties.
 */
package com.jalsarex.jahia.datasource;

import com.jalsarex.jahia.client.CommonWebClient;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.ExternalDataProperties;
import com.jalsarex.jahia.util.PathMatcher;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.jahia.modules.external.ExternalQuery;
import org.jahia.services.cache.CacheHelper;
import org.jahia.services.content.nodetypes.NodeTypeRegistry;
import org.json.JSONException;

public abstract class AbstractExternalSubDataSource<D extends AbstractExternalDataSource<C>, C extends CommonWebClient> {

	public abstract String[] getSupportedNodeTypes();

	public abstract boolean isMatches(final PathMatcher path);

	public abstract ExternalDataProperties getExternalDataPropertiesByPath(final D ds, final C client, final PathMatcher path, final boolean useCache) throws JSONException;

	public abstract List<String> getChildrenByPath(final D ds, final C client, final PathMatcher path, final boolean useCache) throws JSONException ;

	public abstract List<String> executeQuery(final D ds, final C client, final String nodeType, final ExternalQuery query) throws RepositoryException, JSONException;

	/* ***
	 *
	 * OUTILS TRAITEMENT
	 *
	 * *** */

	public void flushOutputCache(D ds, String path, boolean flushSubtree) {
		// Clears the rendered output for the full repository path, which is the mount point
		// followed by the relative path. Then drops the owner's cached data for that path,
		// including descendants when flushSubtree is true.
		CacheHelper.flushOutputCachesForPath(ds.getMountPoint() + path , false);
		ds.getCache().removeByPath(path, flushSubtree);
	}

	public boolean isNodeType(final String expectedType, final String actualType) {
		try {
			// True when the registered type named expectedType is, or inherits from, actualType;
			// an unknown expectedType yields false instead of throwing.
			return NodeTypeRegistry.getInstance().getNodeType(expectedType).isNodeType(actualType);
		} catch (NoSuchNodeTypeException ex) {
			return false;
		}
	}

	/* ***
	 *
	 * CONSTRUCTION DE DONNEES
	 *
	 * createExternalData
	 *
	 * *** */

	public ExternalDataProperties createExternalData(D ds, String type, PathMatcher path) {
		return new ExternalDataProperties(ds.mountPoint, type, path.getSource());
	}

	public ExternalDataProperties createExternalData(D ds, String type, String path) {
		return new ExternalDataProperties(ds.mountPoint, type, path);
	}

	/* ***
	 *
	 * REMPLISSAGE DES DONNEES
	 *
	 * *** */

	protected void setI18nProperties(D ds, ExternalDataProperties externalData, JsonSource jsonSource, I18n[] i18nProperties) throws JSONException {
		// Each I18n is read once per active language, so init must have run; a null value leaves
		// that language unset, and with no languages nothing is written.
		for (I18n i18n : i18nProperties) {
			for (String lang : ds.availableLanguages) {
				final String v = i18n.getValue(ds, jsonSource, lang);
				if (null != v) {
					externalData.setI18nProperty(lang, i18n.getJcrProperty(), v);
				}
			}
		}
	}
	
	/**
	 * Pairs a name with its data and child list; getPath delegates to the data, so that data must
	 * be non-null.
	 */
	protected static class SystemNameAndData {

		private String name;
		private ExternalDataProperties data;	
		private List<String> children;

		public SystemNameAndData(final String name, final ExternalDataProperties data , final List<String> children) {
			this.name = name;
			this.data = data;
			this.children = children;
		}

		public String getName() {
			return name;
		}

		public ExternalDataProperties getData() {
			return data;
		}

		public String getPath() {
			return data.getPath();
		}

		public List<String> getChildren() {
			return children;
		}

	}

}
