/*
 * A Spring application event that carries a site, the servlet request, and a pay path and a store
 * path. The constructor stores each one as given, and the getters read them back. The login and
 * purchase events extend it with their own payload.
 */
package com.jalsarex.jahia.event;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationEvent;

public class CommerceEvent extends ApplicationEvent{
    private String site;
    private HttpServletRequest request;
    private String payPath;
    private String storePath;

    public CommerceEvent(Object source, String site, HttpServletRequest request, String payPath, String storePath) {
        super(source);

        this.site = site;
        this.request = request;
        this.payPath = payPath;
        this.storePath = storePath;
    }

    public String getSite() {
        return site;
    }
    public HttpServletRequest getRequest(){return request;}
    public String getPayPath() {
        return payPath;
    }
    public String getStorePath() {
        return storePath;
    }
}
