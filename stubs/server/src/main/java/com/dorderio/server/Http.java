/*
 * Router.dispatch first resolves the session user, from the cookies or from Basic credentials,
 * before any route is matched. It strips one leading api/, assets-mirror/, assets/ or cdn/ prefix,
 * then tries the routes in the order they were added. It answers 405 when a pattern matches but
 * the method differs, and 404 when no pattern matches. Each handler runs while holding the store's
 * lock, so handlers reached through dispatch run one at a time. An HttpError becomes its JSON
 * body, and any other RuntimeException becomes a 500.
 */
package com.dorderio.server;

// Stands in for the app's backend server: the request/response plumbing and the route table (what the app's
// ApiImpl sends: "<base>/<endpoint>" with its session in the Cookie header and as Basic credentials).

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
    private Http() {}

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One request as the handlers see it: method, endpoint path (no base, no "api/" prefix), query, headers, body. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers; // lower-case names
        final String body;
        byte[] raw = new byte[0]; // the body's bytes as sent (an uploaded file's)
        final String contentType;
        String[] params = new String[0];
        Store.User user; // set by the router from the session, null when signed out

        Request(String method, String rawPathAndQuery, Map<String, String> headers, String body) {
            this.method = method.toUpperCase();
            String p = rawPathAndQuery;
            int q = p.indexOf('?');
            String query = q >= 0 ? p.substring(q + 1) : "";
            p = q >= 0 ? p.substring(0, q) : p;
            while (p.startsWith("/")) p = p.substring(1);
            this.path = p;
            this.query = parseQuery(query);
            this.headers = headers;
            this.body = body == null ? "" : body;
            this.contentType = headers.getOrDefault("content-type", "");
        }

        String param(int i) { return params[i]; }

        String query(String name) { return query.get(name); }

        int queryInt(String name, int fallback) {
            try {
                String v = query.get(name);
                return v == null ? fallback : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The body as a JSON object: JSON as sent, or a form body (the app's FormBody) turned into one. */
        JsonObject json() {
            String b = body.trim();
            if (b.isEmpty()) return new JsonObject();
            if (b.startsWith("{")) {
                try {
                    return JsonParser.parseString(b).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new HttpError(400, "invalid_json", "The body is not valid JSON");
                }
            }
            if (contentType.contains("json") || b.startsWith("["))
                throw new HttpError(400, "invalid_json", "A JSON object was expected");
            JsonObject o = new JsonObject();
            parseQuery(b).forEach(o::addProperty);
            return o;
        }

        JsonElement jsonAny() {
            String b = body.trim();
            if (b.isEmpty()) return JsonNull.INSTANCE;
            try {
                return JsonParser.parseString(b);
            } catch (RuntimeException e) {
                throw new HttpError(400, "invalid_json", "The body is not valid JSON");
            }
        }

        /** The session the app sends: cookies user_token/user_hash, else Basic credentials token:hash. */
        String[] credentials() {
            String token = null, hash = null;
            String cookie = headers.get("cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length != 2) continue;
                    if (kv[0].equals("user_token")) token = kv[1];
                    if (kv[0].equals("user_hash")) hash = kv[1];
                }
            }
            if (isBlank(token) || isBlank(hash)) {
                String auth = headers.get("authorization");
                if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                    try {
                        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
                        int colon = decoded.indexOf(':');
                        if (colon > 0) {
                            token = decoded.substring(0, colon);
                            hash = decoded.substring(colon + 1);
                        }
                    } catch (IllegalArgumentException ignored) {
                        // not Base64: no credentials
                    }
                }
            }
            return isBlank(token) || isBlank(hash) ? null : new String[]{token, hash};
        }

        String cookie(String name) {
            String cookie = headers.get("cookie");
            if (cookie == null) return null;
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return null;
        }

        Store.User requireUser() {
            if (user == null) throw new HttpError(403, "not_signed_in", "Sign in first");
            return user;
        }
    }

    static final class Response {
        final int status;
        final String body; // null: no body
        final String contentType;
        byte[] bytes; // a binary body (a file), sent in place of body

        static Response file(byte[] bytes, String contentType) {
            Response r = new Response(200, "", contentType);
            r.bytes = bytes;
            return r;
        }

        Response(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Response json(int status, Object value) {
            return new Response(status, value instanceof JsonElement ? value.toString() : GSON.toJson(value), "application/json; charset=utf-8");
        }

        static Response ok(Object value) { return json(200, value); }

        static Response noContent() { return new Response(204, null, null); }
    }

    /** A failure with its status and a JSON body {"error": code, "message": text}. */
    static final class HttpError extends RuntimeException {
        final int status;
        final String code;

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Response toResponse() {
            JsonObject o = new JsonObject();
            o.addProperty("error", code);
            o.addProperty("message", getMessage());
            o.addProperty("status", status);
            return Response.json(status, o);
        }
    }

    interface Handler {
        Response handle(Request r);
    }

    /** Routes "METHOD path-pattern" to handlers; {x} in a pattern matches one path segment. */
    static final class Router {
        private final List<Object[]> routes = new ArrayList<>();
        final Store store;

        Router(Store store) { this.store = store; }

        void add(String method, String pattern, Handler h) {
            String regex = pattern.replaceAll("\\{[a-z]+\\}", "([^/]+)");
            routes.add(new Object[]{method, Pattern.compile(regex), h});
        }

        Response dispatch(Request r) {
            try {
                String[] cred = r.credentials();
                r.user = cred == null ? null : store.userForSession(cred[0], cred[1]);
                String path = normalize(r.path);
                boolean pathMatched = false;
                for (Object[] route : routes) {
                    Matcher m = ((Pattern) route[1]).matcher(path);
                    if (!m.matches()) continue;
                    pathMatched = true;
                    if (!route[0].equals(r.method)) continue;
                    r.params = new String[m.groupCount()];
                    for (int i = 0; i < m.groupCount(); i++)
                        r.params[i] = URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8);
                    synchronized (store) {
                        return ((Handler) route[2]).handle(r);
                    }
                }
                if (pathMatched) throw new HttpError(405, "method_not_allowed", r.method + " is not served for " + path);
                throw new HttpError(404, "not_found", "No such endpoint: " + path);
            } catch (HttpError e) {
                return e.toResponse();
            } catch (RuntimeException e) {
                e.printStackTrace();
                return new HttpError(500, "server_error", String.valueOf(e)).toResponse();
            }
        }

        /** The app reaches the same endpoints through its API base ("api/..."), the assets hosts and the mirror. */
        static String normalize(String path) {
            for (String prefix : new String[]{"api/", "assets-mirror/", "assets/", "cdn/"})
                if (path.startsWith(prefix)) return path.substring(prefix.length());
            return path;
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            String[] kv = part.split("=", 2);
            String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            map.merge(k, v, (a, b) -> a + "," + b); // a key given more than once (name[]=a&name[]=b): its values
        }
        return map;
    }

    static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
