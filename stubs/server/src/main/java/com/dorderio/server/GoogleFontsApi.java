package com.dorderio.server;

// Stands in for Google's web fonts API (the app's Google API host, -Ddorderio.googleapis.url, points at googleapis/
// here): the font list (googleapis/webfonts/v1/webfonts; the app's API key, empty in this build, is not checked)
// holds the font files this server has, named in its seed (seed/webfonts.json: a file among the server's resources,
// its category and subsets), each family and style read from the file itself; and the files (googleapis/fonts/{n}.ttf,
// the n-th of the seed).

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

final class GoogleFontsApi {
    private final JsonArray fonts;

    GoogleFontsApi() {
        try (InputStream in = GoogleFontsApi.class.getResourceAsStream("/seed/webfonts.json")) {
            if (in == null) throw new IllegalStateException("seed/webfonts.json missing from the server's resources");
            fonts = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void register(Http.Router router) {
        router.add("GET", "googleapis/webfonts/v1/webfonts", this::list);
        router.add("GET", "googleapis/fonts/{n}\\.ttf", r -> Response.file(bytes(r.param(0)), "font/ttf"));
    }

    /** The list as Google gives it: {"kind", "items": [{"family", "variants", "subsets", "files", "category"}]}. */
    private Response list(Request r) {
        String host = "http://" + r.headers.getOrDefault("host", "localhost") + "/googleapis/fonts/";
        JsonArray items = new JsonArray();
        for (int i = 0; i < fonts.size(); i++) {
            JsonObject seed = fonts.get(i).getAsJsonObject();
            String family, style;
            try (TrueTypeFont ttf = new TTFParser().parse(new ByteArrayInputStream(bytes(String.valueOf(i))))) {
                NamingTable naming = ttf.getNaming();
                family = naming.getFontFamily();
                style = naming.getFontSubFamily().toLowerCase(Locale.ROOT);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Google's variant names: "regular", "italic", "700", "700italic".
            String variant = (style.contains("bold") ? "700" : "") + (style.contains("italic") ? "italic" : "");
            if (variant.isEmpty()) variant = "regular";
            JsonObject item = new JsonObject();
            item.addProperty("family", family);
            JsonArray variants = new JsonArray();
            variants.add(variant);
            item.add("variants", variants);
            item.add("subsets", seed.get("subsets"));
            JsonObject files = new JsonObject();
            files.addProperty(variant, host + i + ".ttf");
            item.add("files", files);
            item.addProperty("category", Http.str(seed, "category"));
            item.addProperty("kind", "webfonts#webfont");
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "webfonts#webfontList");
        answer.add("items", items);
        return Response.ok(answer);
    }

    /** The bytes of the seed's n-th font file. */
    private byte[] bytes(String n) {
        int i;
        try {
            i = Integer.parseInt(n);
        } catch (NumberFormatException e) {
            i = -1;
        }
        if (i < 0 || i >= fonts.size()) throw new HttpError(404, "not_found", "No such font file");
        try (InputStream in = GoogleFontsApi.class.getResourceAsStream(Http.str(fonts.get(i).getAsJsonObject(), "file"))) {
            if (in == null) throw new HttpError(404, "not_found", "No such font file");
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
