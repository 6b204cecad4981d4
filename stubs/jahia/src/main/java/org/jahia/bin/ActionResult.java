// Stand-in for the host CMS API: result of a form action (status code, redirect URL, JSON body).
package org.jahia.bin;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ActionResult {

    public static final ActionResult OK = new ActionResult(HttpServletResponse.SC_OK);
    public static final ActionResult BAD_REQUEST = new ActionResult(HttpServletResponse.SC_BAD_REQUEST);
    public static final ActionResult SERVICE_UNAVAILABLE = new ActionResult(HttpServletResponse.SC_SERVICE_UNAVAILABLE);

    private int resultCode;
    private String url;
    private JSONObject json;

    public ActionResult(int resultCode) {
        this(resultCode, null, null);
    }

    public ActionResult(int resultCode, String url) {
        this(resultCode, url, null);
    }

    public ActionResult(int resultCode, String url, JSONObject json) {
        this.resultCode = resultCode;
        this.url = url;
        this.json = json;
    }

    /**
     * absoluteUrl is ignored in this stub, unlike Jahia, where ActionResult keeps it and reports
     * it through isAbsoluteUrl().
     */
    public ActionResult(int resultCode, String url, boolean absoluteUrl, JSONObject json) {
        this(resultCode, url, json);
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getJson() {
        return json;
    }
}
