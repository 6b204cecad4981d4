package com.jalsarex.jahia.datasource.store;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.datasource.AbstractExternalSubDataSource;
import com.jalsarex.jahia.datasource.StoreDataSource;

/**
 * Binds the generic parameters so every store sub-source works with a StoreDataSource and a
 * StoreClient.
 */
public abstract class AbstractStoreSubDataSource extends AbstractExternalSubDataSource<StoreDataSource, StoreClient> {

}
