// Stand-in for the host CMS API: beans told which module package they belong to.
package org.jahia.services.templates;

import org.jahia.data.templates.JahiaTemplatesPackage;

public interface JahiaModuleAware {

    void setJahiaModule(JahiaTemplatesPackage module);
}
