// Stand-in for the host CMS API: error raised when a service or provider fails to start.
package org.jahia.exceptions;

public class JahiaInitializationException extends Exception {

    public JahiaInitializationException(String message) {
        super(message);
    }
}
