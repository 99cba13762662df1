package com.dorderio.server;

// Stands in for the app's backend server: POST business/batch, the call the app bundles several requests in
// ([{id, url, method, headers, body}] -> [{id, status, body}], in order). Each inner call goes through the same
// routes, with its own headers (the app puts its session in each).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class BatchApi {
    private final Http.Router router;

    BatchApi(Http.Router router) { this.router = router; }

    void register() {
        router.add("POST", "business/batch", this::batch);
    }

    private Response batch(Request outer) {
        JsonElement calls = outer.jsonAny();
        if (!calls.isJsonArray()) throw new HttpError(400, "batch_expected", "A list of calls was expected");
        JsonArray out = new JsonArray();
        for (JsonElement e : calls.getAsJsonArray()) {
            JsonObject call = e.getAsJsonObject();
            Map<String, String> headers = new HashMap<>();
            JsonElement h = call.get("headers");
            if (h != null && h.isJsonObject())
                h.getAsJsonObject().entrySet().forEach(kv -> headers.put(kv.getKey().toLowerCase(Locale.ROOT), kv.getValue().getAsString()));
            // The app sends absolute URLs on this server; the endpoint is the path after the base.
            String url = Http.str(call, "url");
            String path = url;
            try {
                URI u = URI.create(url);
                if (u.getScheme() != null) path = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
            } catch (IllegalArgumentException ignored) {
                // a bare path
            }
            path = ServerMain.stripBase(path);
            JsonElement body = call.get("body");
            Request inner = new Request(Http.str(call, "method") == null ? "GET" : Http.str(call, "method"), path, headers,
                    body == null || body.isJsonNull() ? "" : body.isJsonPrimitive() ? body.getAsString() : body.toString());
            Response res = router.dispatch(inner);
            JsonObject o = new JsonObject();
            o.add("id", call.get("id"));
            o.addProperty("status", res.status);
            if (res.body != null) o.addProperty("body", res.body);
            out.add(o);
        }
        return Response.json(207, out);
    }
}
