/*
 * Holds the outcome of one HTTP call: the full URL, the status code and reason, and the body both
 * as bytes and as trimmed text. One constructor reads and consumes a response; the other records
 * an exception, leaving status -1 and no body. Accessors parse the text on demand as a JSON
 * object, array or string, or turn an error body into a ServerResultException. Implementing
 * HttpStatus brings in the status constants such as SC_OK and SC_UNAUTHORIZED.
 */
package com.jalsarex.jahia.client;

import com.jalsarex.jahia.json.JsonSource;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerResult implements HttpStatus {

    private static final Logger logger = LoggerFactory.getLogger( ServerResult.class );

    protected String fullUrl;
    /**
     * -1 marks a call that never got a response, so isSuccess is false and no HTTP status matches
     * it.
     */
    protected int statusCode = -1;
    protected String reasonPhrase;
    protected byte[] result;
    protected String resultAsString;

    protected ServerResult() {
    }

    public ServerResult(String fullUrl, HttpResponse response) throws IOException {

        StatusLine status = response.getStatusLine();
        this.fullUrl = fullUrl;
        this.statusCode = status.getStatusCode();
        this.reasonPhrase = status.getReasonPhrase();
        HttpEntity content = null;
        try {
            content = response.getEntity();
            // The whole body is buffered, so it can be read many times after the connection is
            // released.
            result = content != null ? EntityUtils.toByteArray(content) : null;

            if (result != null) {
                // The charset comes from the entity's content type; when that carries none, the
                // platform default charset decodes the bytes. Trimming strips surrounding
                // whitespace before any JSON parsing.
                Charset contentEncoding = ContentType.getOrDefault(content).getCharset();
                if (contentEncoding != null) {
                    resultAsString = new String(result, contentEncoding).trim();
                }
                else {
                    resultAsString = new String(result).trim();
                }
            }
        }
        finally {
            // Consuming the entity releases its stream. Failures here are ignored because the
            // bytes have already been read.
            if (content != null) {
                try {
                    EntityUtils.consume(content);
                }
                catch (Exception ignore) {
                }
            }
        }
    }

    public ServerResult(String fullUrl, Exception ex) {
        this.fullUrl = fullUrl;
        this.reasonPhrase = ex.getMessage();
    }

    public String getFullUrl() {
        return fullUrl;
    }

    /**
     * Only 200 counts as success; other 2xx codes such as 201 or 204 do not.
     */
    public boolean isSuccess() {
        return (statusCode == HttpStatus.SC_OK);
    }

    public byte[] getResultAsBytes() {
        return result;
    }

    public String getResult() {
        return resultAsString;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public ServerResultException getResultException() {
        try {
            JsonSource err = getResultAsObject();
            // Expects a JSON object with "type" and "error" fields. A parse failure, or no body
            // at all, yields type "unknown".
            if (err == null) {
                return new ServerResultException("unknown", reasonPhrase);
            }
            return new ServerResultException(err.get("type").getString(), err.get("error").getString());
        } catch (JSONException ex) {
            logger.error("Unabled to extract Result Exception", ex);
            return new ServerResultException("unknown", ex.getMessage());
        }
    }

    public JsonSource getResultAsObject() throws JSONException {
        if (resultAsString != null) {
            return getResultAsJson(JsonSource.Type.Object);
        }
        return null;
    }

    public JsonSource getResultAsArray() throws JSONException {
        if (resultAsString != null) {
            return getResultAsJson(JsonSource.Type.Array);
        }
        return null;
    }

    public JsonSource getResultAsString() throws JSONException {
        if (resultAsString != null) {
            return getResultAsJson(JsonSource.Type.String);
        }
        return null;
    }

    /**
     * Shared by the three typed getters, it returns null when there is no body text. On a parse
     * failure it logs the URL and the raw body, then rethrows so callers decide how to recover.
     */
    private JsonSource getResultAsJson(JsonSource.Type type) throws JSONException {
        if (resultAsString != null) {
            try {
                return JsonSource.create(type, resultAsString);
            } catch(JSONException ex) {
                logger.error("Unabled to parse url " + getFullUrl() + " => Result : " + resultAsString);
                throw ex;
            }
        }
        return null;
    }
}
