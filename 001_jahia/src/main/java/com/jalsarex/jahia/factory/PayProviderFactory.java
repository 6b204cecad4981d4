/*
 * Pay variant of the provider factory. A site is mounted only when it has a pay-settings node,
 * data sources come from the PayDataSourcePrototype bean, and mount points are pay:mountPoint
 * nodes named cf-pay-mount. getInstance returns a shared instance, created when the nested holder
 * class is first used.
 */
package com.jalsarex.jahia.factory;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.datasource.PayDataSource;

import org.jahia.services.templates.JahiaModuleAware;

/**
 * Factory to handle the dynamic mount
 */
public class PayProviderFactory extends AbstractProviderFactory<PayClient, PayDataSource> implements JahiaModuleAware {

    public PayProviderFactory() {
        settingsNode = "pay-settings";
        dataSourcePrototypeBeanName = "PayDataSourcePrototype";
    }

    private static class Holder {
        static final PayProviderFactory INSTANCE = new PayProviderFactory();
    }

    public static PayProviderFactory getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public String getNodeTypeName() {
        return "pay:mountPoint";
    }

    @Override
    protected String getKey() {
        return "cf-pay";
    }

    protected PayClient createClient() {
        return new PayClient();
    }
}
