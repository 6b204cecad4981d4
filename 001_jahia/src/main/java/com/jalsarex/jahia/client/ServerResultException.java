/*
 * Plain value holder for an error type and message, not a Throwable. Null inputs become empty
 * strings, and isTypeOf(null) is false.
 */
package com.jalsarex.jahia.client;

public class ServerResultException {

    private String type;
    private String error;

    public ServerResultException(String type, String error) {
        this.type = type != null ? type : "";
        this.error = error != null ? error : "";
    }

    public String getType() {
        return type;
    }

    public String getError() {
        return error;
    }

    public boolean isTypeOf(String type) {
        return (type != null) && type.equals(this.type);
    }
}
