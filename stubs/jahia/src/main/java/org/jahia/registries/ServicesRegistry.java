// Stand-in for the host CMS API: registry of the host services (scheduler, template manager).
package org.jahia.registries;

import org.jahia.services.scheduler.SchedulerService;
import org.jahia.services.templates.JahiaTemplateManagerService;

public class ServicesRegistry {

    private static final ServicesRegistry INSTANCE = new ServicesRegistry();

    private final SchedulerService schedulerService = new SchedulerService();

    private final JahiaTemplateManagerService templateManagerService = new JahiaTemplateManagerService();

    public static ServicesRegistry getInstance() {
        return INSTANCE;
    }

    public SchedulerService getSchedulerService() {
        return schedulerService;
    }

    public JahiaTemplateManagerService getJahiaTemplateManagerService() {
        return templateManagerService;
    }
}
