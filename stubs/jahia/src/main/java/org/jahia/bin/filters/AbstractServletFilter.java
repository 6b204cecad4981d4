// Stand-in for the host CMS API: base of servlet filters that modules register through Spring.
package org.jahia.bin.filters;

import javax.servlet.Filter;

public abstract class AbstractServletFilter implements Filter {

    public void setUrlPatterns(String[] urlPatterns) {
    }
}
