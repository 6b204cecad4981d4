// Stand-in for the host CMS API: configuration of a content picker (its browsable folder types).
package org.jahia.services.uicomponents.bean.contentmanager;

import java.util.ArrayList;
import java.util.List;

public class ManagerConfiguration {

    private final List<String> folderTypes = new ArrayList<String>();

    public List<String> getFolderTypes() {
        return folderTypes;
    }
}
