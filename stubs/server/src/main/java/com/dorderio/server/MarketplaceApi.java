package com.dorderio.server;

// Stands in for the app's backend server: the stock media marketplace's search by section (Image, Vector ...:
// business/marketplace/search/{section}?search=&page=&size=&provider[]=&model[]=&collection[]=&orientation[]=) over the
// stock items of its seed (seed/stock.json, an item's "section" Image unless it names another), whose words
// (description and keywords) hold every word searched for, narrowed to the providers, licence models, collections and
// orientations asked for; the providers with their items' collections (business/marketplace/providers); and the
// items' files (marketplace/files/{id}.png, a picture of the item's size and colour, scaled to the version's width; a vector's original is marketplace/files/{id}.svg, a disc of its colour); and the
// editor's backgrounds (api/search/backgrounds), the seed's stock photos, at their web and thumb sizes.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

final class MarketplaceApi {
    private final JsonArray stock;

    MarketplaceApi() {
        try (InputStream in = MarketplaceApi.class.getResourceAsStream("/seed/stock.json")) {
            if (in == null) throw new IllegalStateException("seed/stock.json missing from the server's resources");
            stock = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void register(Http.Router router) {
        router.add("GET", "business/marketplace/search/{section}", this::search);
        router.add("GET", "business/marketplace/providers", this::providers);
        router.add("GET", "marketplace/files/{id}\\.png", this::file);
        router.add("GET", "search/backgrounds", this::backgrounds);
        router.add("GET", "marketplace/files/{id}\\.svg", this::svg);
    }

    private Response search(Request r) {
        r.requireUser();
        String[] words = String.valueOf(r.query("search") == null ? "" : r.query("search"))
                .toLowerCase(Locale.ROOT).trim().split("\\s+");
        int page = Math.max(1, r.queryInt("page", 1));
        int size = Math.max(1, r.queryInt("size", 30));
        String host = "http://" + r.headers.getOrDefault("host", "localhost") + "/";
        JsonArray found = new JsonArray();
        for (JsonElement e : stock) {
            JsonObject s = e.getAsJsonObject();
            String text = (Http.str(s, "description") + " " + Http.str(s, "keywords")).toLowerCase(Locale.ROOT);
            boolean matches = r.param(0).equals(s.has("section") ? Http.str(s, "section") : "Image");
            for (String w : words) if (!w.isEmpty() && !text.contains(w)) matches = false;
            if (matches && within(r, "provider", Http.str(s, "provider")) && within(r, "model", Http.str(s, "model"))
                    && within(r, "collection", Http.str(s, "collection")) && within(r, "orientation", orientation(s)))
                found.add(result(s, host));
        }
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) out.add(found.get(i));
        return Response.ok(out);
    }

    /** The marketplace's providers, each with the collections its stock items are in: {provider: [collection ...]}. */
    private Response providers(Request r) {
        JsonObject out = new JsonObject();
        for (JsonElement e : stock) {
            JsonObject s = e.getAsJsonObject();
            if (!out.has(Http.str(s, "provider"))) out.add(Http.str(s, "provider"), new JsonArray());
            JsonArray collections = out.getAsJsonArray(Http.str(s, "provider"));
            if (!collections.contains(s.get("collection"))) collections.add(s.get("collection"));
        }
        return Response.ok(out);
    }

    /**
     * The background picker's page (?from=&limit=&where[category]=&q=): the stock photos (section Image) with the
     * category among their keywords and every word searched for in their words, as {data: [{id, url}]}; a url is
     * the photo's web size (marketplace/files/{id}-web.png), whose "-thumb." form the picker shows.
     */
    private Response backgrounds(Request r) {
        r.requireUser();
        String category = r.query("where[category]"), q = r.query("q") == null ? "" : r.query("q");
        String host = "http://" + r.headers.getOrDefault("host", "localhost") + "/";
        JsonArray found = new JsonArray();
        for (JsonElement e : stock) {
            JsonObject s = e.getAsJsonObject();
            String text = (Http.str(s, "description") + " " + Http.str(s, "keywords")).toLowerCase(Locale.ROOT);
            boolean matches = !s.has("section") && (category == null
                    || Arrays.asList(Http.str(s, "keywords").split(" ")).contains(category.toLowerCase(Locale.ROOT)));
            for (String w : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!w.isEmpty() && !text.contains(w)) matches = false;
            if (!matches) continue;
            JsonObject b = new JsonObject();
            b.addProperty("id", Http.str(s, "id"));
            b.addProperty("url", host + "marketplace/files/" + Http.str(s, "id") + "-web.png");
            found.add(b);
        }
        int from = Math.max(0, r.queryInt("from", 0)), limit = Math.max(1, r.queryInt("limit", 30));
        JsonArray data = new JsonArray();
        for (int i = from; i < found.size() && i < from + limit; i++) data.add(found.get(i));
        JsonObject out = new JsonObject();
        out.add("data", data);
        return Response.ok(out);
    }

    /** No filter of that name (plain or "name[]") asked for, or the value is one of those asked for. */
    private static boolean within(Request r, String name, String value) {
        String asked = r.query(name) != null ? r.query(name) : r.query(name + "[]");
        if (asked == null || asked.isEmpty()) return true;
        List<String> values = Arrays.asList(asked.split(","));
        return value != null && values.contains(value);
    }

    private static String orientation(JsonObject s) {
        int w = s.get("width").getAsInt(), h = s.get("height").getAsInt();
        return w > h ? "horizontal" : w < h ? "vertical" : "square";
    }

    /** A search result as the marketplace sends it: the item, its licence and its versions by size. */
    private static JsonObject result(JsonObject s, String host) {
        JsonObject o = new JsonObject();
        String id = Http.str(s, "id");
        o.addProperty("id", id);
        o.addProperty("provider", Http.str(s, "provider"));
        o.addProperty("model", Http.str(s, "model"));
        o.addProperty("collection", Http.str(s, "collection"));
        o.addProperty("description", Http.str(s, "description"));
        boolean vector = "Vector".equals(Http.str(s, "section"));
        o.addProperty("type", vector ? "image/svg+xml" : "image/png");
        JsonObject marketplace = new JsonObject();
        marketplace.addProperty("one_off", Http.str(s, "provider") + "_" + id);
        if (s.has("price_code")) marketplace.addProperty("price_code", Http.str(s, "price_code"));
        o.add("marketplace", marketplace);
        int w = s.get("width").getAsInt(), h = s.get("height").getAsInt();
        JsonObject data = new JsonObject();
        for (Object[] v : new Object[][]{{"preview", 400}, {"original", Math.max(w, h)}}) {
            int longer = (Integer) v[1];
            int vw = w >= h ? longer : Math.max(1, w * longer / h), vh = h >= w ? longer : Math.max(1, h * longer / w);
            JsonObject version = new JsonObject();
            boolean svg = vector && v[0].equals("original");
            version.addProperty("url", host + "marketplace/files/" + id + (svg ? ".svg" : ".png?width=" + vw));
            version.addProperty("width", vw);
            version.addProperty("height", vh);
            data.add((String) v[0], version);
        }
        o.add("data", data);
        return o;
    }

    private Response file(Request r) {
        // A background's web and thumb sizes: {id}-web (1200 wide) and {id}-thumb (300 wide).
        String id = r.param(0).replaceFirst("-(web|thumb)$", "");
        for (JsonElement e : stock) {
            JsonObject s = e.getAsJsonObject();
            if (!id.equals(Http.str(s, "id"))) continue;
            int w = s.get("width").getAsInt(), h = s.get("height").getAsInt();
            int asked = r.param(0).endsWith("-web") ? 1200 : r.param(0).endsWith("-thumb") ? 300 : r.queryInt("width", w);
            int vw = Math.max(1, Math.min(w, asked)), vh = Math.max(1, h * vw / w);
            return solidPng(Http.str(s, "color"), vw, vh);
        }
        throw new HttpError(404, "no_such_file", "No such file");
    }

    /** A PNG of [w] x [h] in one colour ([color], e.g. #00CC66): the stand-in's picture of a seed item. */
    static Response solidPng(String color, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return Response.file(out.toByteArray(), "image/png");
    }

    private Response svg(Request r) {
        for (JsonElement e : stock) {
            JsonObject s = e.getAsJsonObject();
            if (!r.param(0).equals(Http.str(s, "id")) || !"Vector".equals(Http.str(s, "section"))) continue;
            int w = s.get("width").getAsInt(), h = s.get("height").getAsInt();
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + w + "\" height=\"" + h + "\" viewBox=\"0 0 " + w + " " + h
                    + "\"><ellipse cx=\"" + w / 2 + "\" cy=\"" + h / 2 + "\" rx=\"" + w / 2 + "\" ry=\"" + h / 2 + "\" fill=\""
                    + Http.str(s, "color") + "\"/></svg>";
            return Response.file(svg.getBytes(StandardCharsets.UTF_8), "image/svg+xml");
        }
        throw new HttpError(404, "no_such_file", "No such file");
    }
}
