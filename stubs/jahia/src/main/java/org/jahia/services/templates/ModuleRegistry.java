// Stand-in for the host CMS API: tells module beans their module and registers them with the host by type.
package org.jahia.services.templates;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jahia.bin.Action;
import org.jahia.data.templates.JahiaTemplatesPackage;
import org.jahia.services.content.MountPointListener;
import org.jahia.services.content.ProviderFactory;
import org.jahia.services.content.nodetypes.initializers.ModuleChoiceListInitializer;
import org.jahia.services.render.filter.AbstractFilter;
import org.jahia.services.render.filter.cache.CacheKeyPartGenerator;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class ModuleRegistry implements BeanPostProcessor {

    private static final Map<String, Action> ACTIONS = new ConcurrentHashMap<String, Action>();
    private static final List<AbstractFilter> RENDER_FILTERS = new CopyOnWriteArrayList<AbstractFilter>();
    private static final Map<String, ModuleChoiceListInitializer> INITIALIZERS = new ConcurrentHashMap<String, ModuleChoiceListInitializer>();
    private static final Map<String, CacheKeyPartGenerator> KEY_PART_GENERATORS = new ConcurrentHashMap<String, CacheKeyPartGenerator>();
    private static final List<MountPointListener> MOUNT_POINT_LISTENERS = new CopyOnWriteArrayList<MountPointListener>();
    private static final Map<String, ProviderFactory> PROVIDER_FACTORIES = new ConcurrentHashMap<String, ProviderFactory>();

    private final JahiaTemplatesPackage module;

    public ModuleRegistry(JahiaTemplatesPackage module) {
        this.module = module;
    }

    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        if (bean instanceof JahiaModuleAware) {
            ((JahiaModuleAware) bean).setJahiaModule(module);
        }
        return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof Action) {
            ACTIONS.put(((Action) bean).getName(), (Action) bean);
        }
        if (bean instanceof AbstractFilter) {
            RENDER_FILTERS.add((AbstractFilter) bean);
        }
        if (bean instanceof ModuleChoiceListInitializer) {
            INITIALIZERS.put(((ModuleChoiceListInitializer) bean).getKey(), (ModuleChoiceListInitializer) bean);
        }
        if (bean instanceof CacheKeyPartGenerator) {
            KEY_PART_GENERATORS.put(((CacheKeyPartGenerator) bean).getKey(), (CacheKeyPartGenerator) bean);
        }
        if (bean instanceof MountPointListener) {
            MOUNT_POINT_LISTENERS.add((MountPointListener) bean);
        }
        if (bean instanceof ProviderFactory) {
            PROVIDER_FACTORIES.put(((ProviderFactory) bean).getNodeTypeName(), (ProviderFactory) bean);
        }
        return bean;
    }

    public static Action getAction(String name) {
        return ACTIONS.get(name);
    }

    // In registration order; a RenderChain built from them orders them by priority.
    public static List<AbstractFilter> getRenderFilters() {
        return RENDER_FILTERS;
    }

    public static ModuleChoiceListInitializer getChoiceListInitializer(String key) {
        return INITIALIZERS.get(key);
    }

    public static CacheKeyPartGenerator getCacheKeyPartGenerator(String key) {
        return KEY_PART_GENERATORS.get(key);
    }

    public static List<MountPointListener> getMountPointListeners() {
        return MOUNT_POINT_LISTENERS;
    }

    public static ProviderFactory getProviderFactory(String nodeTypeName) {
        return PROVIDER_FACTORIES.get(nodeTypeName);
    }
}
