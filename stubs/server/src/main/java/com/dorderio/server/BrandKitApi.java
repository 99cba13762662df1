package com.dorderio.server;

// Stands in for the app's backend server: the brand kit - a signed-in user's own library
// (brand/companies/{1|dorderio}/library/{type}s) and a workspace's assets (brand/companies/{c}/assets/{type}s):
// list (?first=&limit=, ?q=), add, read, change and remove colours, palettes, fonts, logos, images, elements,
// videos, texts, fields and folders, and a folder's resources; the photos a user uploaded to the library
// (load/photos/inkive).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BrandKitApi {
    private final Store store;
    private final WorkspaceApi workspaces;
    /** "u<user id>/<kind>" (a user's library) or "c<company id>/<kind>" (a workspace's assets) -> items in order. */
    private final Map<String, List<JsonObject>> kits = new HashMap<>();

    BrandKitApi(Store store, WorkspaceApi workspaces) {
        this.store = store;
        this.workspaces = workspaces;
    }

    void register(Http.Router router) {
        for (String area : new String[]{"library", "assets"}) {
            String base = "brand/companies/{c}/" + area + "/{kind}";
            router.add("GET", base, r -> list(r, area));
            router.add("POST", base, r -> add(r, area));
            router.add("GET", base + "/{id}", r -> Response.ok(find(r, area, false)));
            router.add("PATCH", base + "/{id}", r -> change(r, area));
            router.add("PUT", base + "/{id}", r -> change(r, area));
            router.add("DELETE", base + "/{id}", r -> remove(r, area));
            router.add("GET", base + "/{id}/resources", r -> resources(r, area));
        }
        router.add("GET", "load/photos/inkive", this::uploadedPhotos);
    }

    /**
     * The photos the signed-in user uploaded to their library (its images), 30 a page after the one named by
     * ?exclusive_start_key={"id":..}, each in the sizes the picker shows; last_evaluated_key names the page's last
     * photo while more follow.
     */
    private Response uploadedPhotos(Request r) {
        Store.User u = r.requireUser();
        List<JsonObject> images = kits.getOrDefault("u" + u.id + "/images", new ArrayList<>());
        String after = null;
        if (r.query("exclusive_start_key") != null) {
            try {
                after = Http.str(com.google.gson.JsonParser.parseString(r.query("exclusive_start_key")).getAsJsonObject(), "id");
            } catch (RuntimeException e) {
                throw new HttpError(400, "invalid_start_key", "exclusive_start_key is not a key this server gave");
            }
        }
        JsonArray data = new JsonArray();
        boolean started = after == null;
        String last = null;
        int i = 0;
        for (; i < images.size() && data.size() < 30; i++) {
            JsonObject o = images.get(i);
            if (!started) {
                started = o.get("id").getAsString().equals(after);
                continue;
            }
            JsonObject d = o.has("data") && o.get("data").isJsonObject() ? o.getAsJsonObject("data") : o;
            String url = Http.str(d, "url");
            if (Http.isBlank(url)) continue;
            String thumb = Http.isBlank(Http.str(d, "thumb")) ? url : Http.str(d, "thumb");
            int w = d.has("width") ? d.get("width").getAsInt() : 0, h = d.has("height") ? d.get("height").getAsInt() : 0;
            JsonObject p = new JsonObject();
            p.addProperty("id", o.get("id").getAsString());
            p.addProperty("create_date", o.has("created_at") ? o.get("created_at").getAsLong() : 0L);
            for (String size : new String[]{"thumb", "mobile", "tab", "largeweb", "original"}) {
                p.addProperty(size + "_photo", size.equals("thumb") ? thumb : url);
                p.addProperty(size + "_photo_width", w);
                p.addProperty(size + "_photo_height", h);
            }
            data.add(p);
            last = o.get("id").getAsString();
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        if (last != null && i < images.size()) {
            JsonObject key = new JsonObject();
            key.addProperty("id", last);
            out.add("last_evaluated_key", key);
        }
        return Response.ok(out);
    }

    /** The kit a request names; [write] needs the right to change it (a workspace's: its admins). */
    private List<JsonObject> kit(Request r, String area, boolean write) {
        Store.User u = r.requireUser();
        String kind = r.param(1).toLowerCase(Locale.ROOT);
        if (!kind.matches("[a-z-]+")) throw new HttpError(404, "not_found", "No such asset type: " + kind);
        String owner;
        Store.Company c = store.company(r.param(0));
        if (c == null) throw new HttpError(404, "no_such_company", "No such workspace: " + r.param(0));
        if (area.equals("library") && c.id == Store.DEFAULT_COMPANY_ID) {
            owner = "u" + u.id;
        } else {
            Store.Membership m = workspaces.member(r, r.param(0));
            if (write && !m.isAdmin) throw new HttpError(403, "not_an_admin", "Only an admin can change the workspace's brand kit");
            owner = "c" + m.companyId;
        }
        return kits.computeIfAbsent(owner + "/" + kind, k -> new ArrayList<>());
    }

    private Response list(Request r, String area) {
        List<JsonObject> items = kit(r, area, false);
        String q = r.query("q");
        String needle = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
        JsonArray matching = new JsonArray();
        for (JsonObject o : items)
            if (needle.isEmpty() || o.toString().toLowerCase(Locale.ROOT).contains(needle)) matching.add(o);
        int first = Math.max(0, r.queryInt("first", 0));
        int limit = Math.max(0, r.queryInt("limit", matching.size()));
        JsonArray page = new JsonArray();
        for (int i = first; i < matching.size() && i < first + limit; i++) page.add(matching.get(i));
        return Response.ok(page);
    }

    private Response add(Request r, String area) {
        List<JsonObject> items = kit(r, area, true);
        JsonObject item = r.json();
        item.remove("id");
        item.addProperty("id", store.newId());
        if (!item.has("type")) item.addProperty("type", singular(r.param(1)));
        if (!item.has("position")) item.addProperty("position", items.size());
        if (!item.has("folder")) item.addProperty("folder", 0);
        // A video is played from its upload: the key the app sends is the uploaded file's address.
        JsonObject data = item.has("data") && item.get("data").isJsonObject() ? item.getAsJsonObject("data") : null;
        if (data != null && r.param(1).equalsIgnoreCase("videos") && Http.isBlank(Http.str(data, "url")) && !Http.isBlank(Http.str(data, "key")))
            data.addProperty("url", Http.str(data, "key"));
        item.addProperty("created_by", r.user.id);
        item.addProperty("created_at", Store.now());
        items.add(item);
        return Response.json(201, item);
    }

    private JsonObject find(Request r, String area, boolean write) {
        for (JsonObject o : kit(r, area, write))
            if (o.get("id").getAsString().equals(r.param(2))) return o;
        throw new HttpError(404, "no_such_asset", "No such asset");
    }

    private Response change(Request r, String area) {
        JsonObject item = find(r, area, true);
        for (Map.Entry<String, JsonElement> e : r.json().entrySet())
            if (!e.getKey().equals("id")) item.add(e.getKey(), e.getValue());
        item.addProperty("updated_at", Store.now());
        return Response.ok(item);
    }

    private Response remove(Request r, String area) {
        JsonObject item = find(r, area, true);
        kit(r, area, true).remove(item);
        return Response.noContent();
    }

    /** The items of every kind of the same kit that sit in the folder. */
    private Response resources(Request r, String area) {
        JsonObject folder = find(r, area, false);
        String prefix = kitKeyPrefix(r, area);
        JsonArray out = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> e : kits.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            for (JsonObject o : e.getValue())
                if (o.has("folder") && o.get("folder").getAsString().equals(folder.get("id").getAsString())) out.add(o);
        }
        return Response.ok(out);
    }

    private String kitKeyPrefix(Request r, String area) {
        Store.Company c = store.company(r.param(0));
        if (area.equals("library") && c.id == Store.DEFAULT_COMPANY_ID) return "u" + r.user.id + "/";
        return "c" + c.id + "/";
    }

    private static String singular(String kind) {
        String k = kind.toLowerCase(Locale.ROOT);
        if (k.equals("elements")) return "icon";
        if (k.equals("fields")) return "Placeholder";
        return k.endsWith("s") ? k.substring(0, k.length() - 1) : k;
    }
}
