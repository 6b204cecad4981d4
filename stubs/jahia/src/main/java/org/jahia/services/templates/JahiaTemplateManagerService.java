// Stand-in for the host CMS API: template manager service, a registry of installed module packages.
package org.jahia.services.templates;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jahia.data.templates.JahiaTemplatesPackage;

public class JahiaTemplateManagerService {

    private final Map<String, JahiaTemplatesPackage> packages = new ConcurrentHashMap<String, JahiaTemplatesPackage>();

    public void registerTemplatePackage(JahiaTemplatesPackage templatePackage) {
        packages.put(templatePackage.getId(), templatePackage);
    }

    public JahiaTemplatesPackage getTemplatePackageById(String moduleId) {
        return packages.get(moduleId);
    }
}
