// Stands in for the remote servers the module calls: routes the store API, the pay API, the context-server event collector and the store admin sign-in page over one JDK HTTP server.
package com.jalsarex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One HTTP server: {@code /api/store/<storeCode>/...}, {@code /api/pay/...}, {@code .../eventcollector} and
 * {@code .../auth/signIn}. Start it with {@code java -cp ... com.jalsarex.stubs.server.CommerceServer <port>}, or in
 * process with {@link #start(int)} (port 0 takes a free port). State is static: one server per JVM.
 */
public class CommerceServer implements HttpHandler {

    /** Name of the store tracking cookie (site setting store:trackingName). */
    public static final String TRACKING_COOKIE = "cf-tracking";
    /** Name of the pay session cookie (site setting pay:cookieSessionName). */
    public static final String PAY_SESSION_COOKIE = "cf-pay-session";

    private static final List<JSONObject> EVENTS = Collections.synchronizedList(new ArrayList<JSONObject>());

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Commerce server listening on http://localhost:" + port(server)
                + " (store code " + Store.storeCode() + ")");
    }

    /** Loads the data file afresh and starts the server; port 0 picks a free port. */
    public static HttpServer start(int port) throws Exception {
        JSONObject data = new JSONObject(read(CommerceServer.class.getResourceAsStream("/commerce-data.json")));
        synchronized (CommerceServer.class) {
            Store.load(data);
            Pay.load(data);
            EVENTS.clear();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new CommerceServer());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static int port(HttpServer server) {
        return server.getAddress().getPort();
    }

    /** Events received by the event collector, oldest first. */
    public static List<JSONObject> events() {
        synchronized (EVENTS) {
            return new ArrayList<JSONObject>(EVENTS);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Req req = null;
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            req = new Req(ex);
            Object result = route(req);
            if (result instanceof byte[]) {
                type = "application/pdf";
                body = (byte[]) result;
            } else if (result instanceof Page) {
                type = "text/html; charset=UTF-8";
                body = ((Page) result).html.getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof String) {
                body = JSONObject.quote((String) result).getBytes(StandardCharsets.UTF_8);
            } else {
                body = String.valueOf(result == null ? new JSONObject() : result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            body = errorBody(e.type, e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = errorBody("ServerErrorException", String.valueOf(e));
            e.printStackTrace();
        }
        if (req != null) {
            for (String c : req.setCookies) {
                ex.getResponseHeaders().add("Set-Cookie", c);
            }
        }
        System.out.println("[commerce-server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] errorBody(String type, String msg) {
        return ("{\"type\":" + JSONObject.quote(type) + ",\"error\":" + JSONObject.quote(msg == null ? "" : msg) + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** One request at a time: the store and pay state share this class's lock. */
    private static synchronized Object route(Req req) throws Exception {
        String[] s = req.seg;
        if (s.length >= 3 && "api".equals(s[0]) && "store".equals(s[1])) {
            if (!s[2].equals(Store.storeCode())) {
                throw new ApiError(404, "StoreNotFoundException", "unknown store " + s[2]);
            }
            return Store.handle(req, 3);
        }
        if (s.length >= 2 && "api".equals(s[0]) && "pay".equals(s[1])) {
            return Pay.handle(req, 2);
        }
        if (s.length >= 1 && "eventcollector".equals(s[s.length - 1]) && "POST".equals(req.method)) {
            EVENTS.add(req.body);
            System.out.println("[commerce-server] event " + req.body);
            return new JSONObject().put("updated", EVENTS.size());
        }
        if (s.length >= 2 && "auth".equals(s[s.length - 2]) && "signIn".equals(s[s.length - 1])) {
            return new Page("<html><body><h1>Store administration</h1><p>Signed in.</p></body></html>");
        }
        throw new ApiError(404, "NotFoundException", "no route for " + req.method + " " + req.path);
    }

    // ---------------------------------------------------------------- shared helpers

    /** An error answer: status plus {"type":...,"error":...}. */
    static class ApiError extends RuntimeException {
        final int status;
        final String type;

        ApiError(int status, String type, String msg) {
            super(msg);
            this.status = status;
            this.type = type;
        }
    }

    static class Page {
        final String html;

        Page(String html) {
            this.html = html;
        }
    }

    /** One parsed request: path segments, query and form params, JSON body, cookies; collects Set-Cookie headers. */
    static class Req {
        final String method;
        final String path;
        final String[] seg;
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, String> cookies = new HashMap<String, String>();
        final List<String> setCookies = new ArrayList<String>();
        JSONObject body = new JSONObject();

        Req(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            List<String> parts = new ArrayList<String>();
            for (String p : path.split("/")) {
                if (p.length() > 0) {
                    parts.add(URLDecoder.decode(p, "UTF-8"));
                }
            }
            seg = parts.toArray(new String[parts.size()]);
            parse(ex.getRequestURI().getRawQuery());
            String text = read(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                parse(text);
            } else if (text.trim().startsWith("{")) {
                body = new JSONObject(text);
            }
            List<String> headers = ex.getRequestHeaders().get("Cookie");
            if (headers != null) {
                for (String h : headers) {
                    for (String c : h.split(";")) {
                        int i = c.indexOf('=');
                        if (i > 0) {
                            cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim().replace("\"", ""));
                        }
                    }
                }
            }
        }

        private void parse(String q) throws Exception {
            if (q == null || q.isEmpty()) {
                return;
            }
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                params.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }

        /** A query or form parameter, or a JSON body field; null when absent. */
        String p(String name) throws Exception {
            if (params.containsKey(name)) {
                return params.get(name);
            }
            return body.has(name) && !body.isNull(name) ? body.getString(name) : null;
        }

        String p(String name, String def) throws Exception {
            String v = p(name);
            return v == null || v.isEmpty() ? def : v;
        }

        boolean flag(String name) throws Exception {
            return "true".equals(p(name));
        }

        void setCookie(String name, String value) {
            setCookies.add(name + "=" + value + "; Path=/");
        }

        void clearCookie(String name) {
            setCookies.add(name + "=; Path=/; Max-Age=0");
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    /** Dates as the clients parse them: yyyy-MM-dd'T'HH:mm:ss'Z' (UTC). */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Parses the date forms used in the data file and sent by the clients; -1 when blank or unreadable. */
    static long time(String s) {
        if (s == null || s.isEmpty()) {
            return -1;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                if (pattern.endsWith("'Z'")) {
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                return f.parse(s).getTime();
            } catch (Exception e) {
                // next pattern
            }
        }
        return -1;
    }

    static JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    static JSONArray without(JSONArray a, int skip) throws Exception {
        JSONArray b = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            if (i != skip) {
                b.put(a.get(i));
            }
        }
        return b;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
