package com.dorderio.server;

// Stands in for the app's backend server: the editor's element search - the categories of a type of element
// (search/category?type=sticker as [{"name"}]: the categories of the type's seed, seed/{type}s.json), the seed's
// stickers paged by offset (search/stickers?from=&limit=&where[category]=&q= as {"data": [...]}; the general
// search?where[collection]=sticker with each item under "data"), one sticker's SVG (search/sticker?id= as
// {"content": base64, "width", "height"}: a shape of the web editor's shape library, seed/assets/js/editor/modules/
// shapelib/basic.json, in the sticker's colour) and its thumbnail (stickers/files/{id}.png, a picture of its colour).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class ElementsApi {
    private final JsonArray stickers = JsonParser.parseString(ContentApi.resource("/seed/stickers.json")).getAsJsonArray();
    private final JsonObject shapes = JsonParser.parseString(ContentApi.resource("/seed/assets/js/editor/modules/shapelib/basic.json")).getAsJsonObject();

    void register(Http.Router router) {
        router.add("GET", "search/category", this::categories);
        router.add("GET", "search/stickers", r -> Response.ok(found(r, false)));
        router.add("GET", "search", r -> {
            if (!"sticker".equals(r.query("where[collection]"))) throw new HttpError(404, "not_found", "No such collection");
            return Response.ok(found(r, true));
        });
        router.add("GET", "search/sticker", this::svg);
        router.add("GET", "stickers/files/{id}\\.png", this::thumbnail);
    }

    /** The categories of the elements of the type asked for (those of seed/{type}s.json), in the seed's order. */
    private Response categories(Request r) {
        String type = String.valueOf(r.query("type"));
        String seed = type.matches("[a-z]+") ? ContentApi.resource("/seed/" + type + "s.json") : null;
        if (seed == null) throw new HttpError(404, "not_found", "No elements of type " + type);
        Set<String> names = new LinkedHashSet<>();
        for (JsonElement e : JsonParser.parseString(seed).getAsJsonArray()) names.add(Http.str(e.getAsJsonObject(), "category"));
        JsonArray out = new JsonArray();
        for (String name : names) {
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            out.add(o);
        }
        return Response.ok(out);
    }

    /** The stickers of the category asked for whose words hold the query, from..from+limit; [wrapped]: each under "data". */
    private JsonObject found(Request r, boolean wrapped) {
        String category = r.query("where[category]"), q = r.query("q") == null ? "" : r.query("q").toLowerCase(Locale.ROOT).trim();
        int from = Math.max(0, r.queryInt("from", 0)), limit = Math.max(1, r.queryInt("limit", 30));
        String host = "http://" + r.headers.getOrDefault("host", "localhost") + "/";
        JsonArray data = new JsonArray();
        int index = 0;
        for (JsonElement e : stickers) {
            JsonObject s = e.getAsJsonObject();
            String words = (Http.str(s, "name") + " " + Http.str(s, "keywords")).toLowerCase(Locale.ROOT);
            if (category != null && !category.equalsIgnoreCase(Http.str(s, "category")) || !words.contains(q)) continue;
            if (index++ < from || data.size() >= limit) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", Http.str(s, "id"));
            o.addProperty("name", Http.str(s, "name"));
            o.addProperty("category", Http.str(s, "category"));
            o.addProperty("url", host + "stickers/files/" + Http.str(s, "id") + ".png");
            o.addProperty("width", shapes.get("size").getAsInt());
            o.addProperty("height", shapes.get("size").getAsInt());
            if (wrapped) {
                JsonObject item = new JsonObject();
                item.add("data", o);
                o = item;
            }
            data.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    private JsonObject sticker(String id) {
        for (JsonElement e : stickers) if (Http.str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        throw new HttpError(404, "not_found", "No such sticker");
    }

    private Response svg(Request r) {
        JsonObject s = sticker(String.valueOf(r.query("id")));
        int size = shapes.get("size").getAsInt();
        String path = null;
        for (JsonElement e : shapes.getAsJsonArray("data"))
            if (Http.str(e.getAsJsonObject(), "name").equals(Http.str(s, "shape"))) path = Http.str(e.getAsJsonObject(), "path");
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + size + "\" height=\"" + size + "\" viewBox=\"0 0 " + size + " " + size
                + "\"><path d=\"" + path + "\" fill=\"" + Http.str(s, "color") + "\"/></svg>";
        JsonObject o = new JsonObject();
        o.addProperty("content", Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)));
        o.addProperty("width", size);
        o.addProperty("height", size);
        return Response.ok(o);
    }

    private Response thumbnail(Request r) {
        return MarketplaceApi.solidPng(Http.str(sticker(r.param(0)), "color"), 100, 100);
    }
}
