// Stand-in for the host CMS API: base of servlet filters that modules register through Spring.
package org.jahia.bin.filters;

import javax.servlet.Filter;

public abstract class AbstractServletFilter implements Filter {

    private String[] urlPatterns;

    public String[] getUrlPatterns() {
        return urlPatterns;
    }

    public void setUrlPatterns(String[] urlPatterns) {
        this.urlPatterns = urlPatterns;
    }
}
