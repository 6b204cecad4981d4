package com.jalsarex.jahia.datasource.pay;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.datasource.AbstractExternalSubDataSource;
import com.jalsarex.jahia.datasource.PayDataSource;

/**
 * This class must be extend by all sub DataSources used by the PayDataSource.
 */
public abstract class AbstractPaySubDataSource extends AbstractExternalSubDataSource<PayDataSource, PayClient> {


}
