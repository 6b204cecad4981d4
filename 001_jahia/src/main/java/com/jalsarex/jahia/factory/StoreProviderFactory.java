/*
 * Store variant of the provider factory. Mounting needs a store-settings node, data sources come
 * from the StoreDataSourcePrototype bean, and mount points are store:mountPoint nodes named
 * cf-store-mount. start and stop add and remove four store folder types in the editorialpicker and
 * editoriallinkpicker configurations.
 */
package com.jalsarex.jahia.factory;

import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.datasource.StoreDataSource;

import java.util.List;

import org.jahia.services.SpringContextSingleton;
import org.jahia.services.templates.JahiaModuleAware;
import org.jahia.services.uicomponents.bean.contentmanager.ManagerConfiguration;

/**
 * Factory to handle the dynamic mount
 */
public class StoreProviderFactory extends AbstractProviderFactory<StoreClient, StoreDataSource> implements JahiaModuleAware {

    public StoreProviderFactory() {
        settingsNode = "store-settings";
        dataSourcePrototypeBeanName = "StoreDataSourcePrototype";
    }

    private static class Holder {
        static final StoreProviderFactory INSTANCE = new StoreProviderFactory();
    }

    public static StoreProviderFactory getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public String getNodeTypeName() {
        return "store:mountPoint";
    }

    /**
     * mountProvider has just set this list to empty, so these three patterns are the only
     * overridable items for store mounts.
     */
    @Override
    protected void initOverridableItems(List<String> overridableItems) {
        overridableItems.add("store:product.*");
        overridableItems.add("store:category.*");
        overridableItems.add("store:brand.*");
    }

    @Override
    protected String getKey() {
        return "cf-store";
    }

    @Override
    protected StoreClient createClient() {
        return new StoreClient();
    }

    /**
     * Both pickers receive the same four folder types. stop removes those same four types again.
     */
    public void start() {
        initPicker("editorialpicker");
        initPicker("editoriallinkpicker");
    }

    /**
     * Each type is added only when absent, so calling start twice leaves no duplicates. A null
     * picker bean is skipped.
     */
    private void initPicker(String pickerId) {
        ManagerConfiguration editorialpicker = (ManagerConfiguration) SpringContextSingleton.getBean(pickerId);
        if (editorialpicker != null) {
            List<String> types = editorialpicker.getFolderTypes();
            if (!types.contains("store:rootContent")) {
                types.add("store:rootContent");
            }
            if (!types.contains("store:brands")) {
                types.add("store:brands");
            }
            if (!types.contains("store:categories")) {
                types.add("store:categories");
            }
            if (!types.contains("store:category")) {
                types.add("store:category");
            }
        }
    }

    public void stop() {
        disablePickers("editorialpicker");
        disablePickers("editoriallinkpicker");
    }

    /**
     * Each remove call drops one matching entry. Since initPicker never adds duplicates, one call
     * per type is enough. A type that was already present before start is removed as well.
     */
    private void disablePickers(String pickerId) {
        ManagerConfiguration editorialpicker = (ManagerConfiguration) SpringContextSingleton.getBean(pickerId);
        if (editorialpicker != null) {
            List<String> types = editorialpicker.getFolderTypes();
            types.remove("store:rootContent");
            types.remove("store:brands");
            types.remove("store:categories");
            types.remove("store:category");
        }
    }
}
