// Stand-in for the host CMS API: the resolved request URL, handed to actions unchanged.
package org.jahia.services.render;

public class URLResolver {
}
