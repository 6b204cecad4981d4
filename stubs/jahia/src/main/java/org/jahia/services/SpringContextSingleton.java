// Stand-in for the host CMS API: access to the host Spring context and event publishing to all module contexts.
package org.jahia.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;

public class SpringContextSingleton implements ApplicationContextAware {

    private static final SpringContextSingleton INSTANCE = new SpringContextSingleton();

    private ApplicationContext context;

    private final List<ApplicationContext> moduleContexts = new CopyOnWriteArrayList<ApplicationContext>();

    public static SpringContextSingleton getInstance() {
        return INSTANCE;
    }

    public static Object getBean(String beanId) {
        ApplicationContext host = INSTANCE.context;
        if (host != null && host.containsBean(beanId)) {
            return host.getBean(beanId);
        }
        for (ApplicationContext moduleContext : INSTANCE.moduleContexts) {
            if (moduleContext.containsBean(beanId)) {
                return moduleContext.getBean(beanId);
            }
        }
        return null;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        INSTANCE.context = applicationContext;
    }

    public void addModuleContext(ApplicationContext moduleContext) {
        moduleContexts.add(moduleContext);
    }

    public void publishEvent(ApplicationEvent event) {
        if (context != null) {
            context.publishEvent(event);
        }
        for (ApplicationContext moduleContext : moduleContexts) {
            if (moduleContext != context && moduleContext instanceof AbstractApplicationContext
                    && ((AbstractApplicationContext) moduleContext).isActive()) {
                moduleContext.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME,
                        ApplicationEventMulticaster.class).multicastEvent(event);
            }
        }
    }
}
