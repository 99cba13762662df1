package com.dorderio.server;

// Stands in for the app's backend server: what the app reads to build its home screen - the config files of the
// assets host (config/app_default.json, creation_config.json, languages.json ...), the status page, the versions
// of the workspace endpoints (brand/companies/{c}/version), the campaigns (format categories), formats and
// templates of a workspace, paged and searchable (each with its preview, template-previews/), and the placeholders
// a template's automation fills; plus the recorded events (business/event) and the batch call (business/batch)
// that replays its inner calls through the same routes.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

final class ContentApi {
    private final Store store;
    private final WorkspaceApi workspaces;
    private final long startedAt = Store.now();

    ContentApi(Store store, WorkspaceApi workspaces) {
        this.store = store;
        this.workspaces = workspaces;
    }

    void register(Http.Router router) {
        router.add("GET", "status", r -> Response.ok(status()));
        router.add("GET", "apps/status/statuspage.json", r -> Response.ok(status()));
        router.add("GET", "config/(.+)", this::configFile);
        router.add("GET", "js/editor/modules/shapelib/(.+)", this::shapeLibrary); // under assets/ (the editor host's)
        router.add("GET", "brand/companies/{c}/version", this::versions);
        router.add("GET", "brand/companies/{c}/campaigns", this::campaigns);
        router.add("GET", "brand/companies/{c}/campaigns/{id}", r -> {
            catalogue(r);
            JsonObject campaign = require(store.campaignById(r.param(1)), "campaign");
            if (!"true".equals(r.query("placeholders"))) return Response.ok(campaign);
            // An automated campaign read for its automation carries its templates' placeholders.
            JsonObject withPlaceholders = campaign.deepCopy();
            withPlaceholders.add("placeholders", AutomationApi.placeholdersOf(store, campaign));
            return Response.ok(withPlaceholders);
        });
        router.add("GET", "brand/companies/{c}/formats", r -> {
            catalogue(r);
            return Response.ok(counted(store.formats));
        });
        router.add("GET", "brand/companies/{c}/campaigns/{id}/formats", r -> {
            catalogue(r);
            long campaign = require(store.campaignById(r.param(1)), "campaign").get("id").getAsLong();
            return Response.ok(counted(filter(store.formats, f -> f.get("campaign").getAsLong() == campaign)));
        });
        router.add("GET", "brand/companies/{c}/templates", r -> templates(r, t -> true));
        router.add("GET", "brand/companies/{c}/formats/{id}/templates", r -> {
            // A category's "All" entry asks with the category's id: all of that category's templates.
            JsonObject format = store.formatById(r.param(1));
            if (format == null && store.campaignById(r.param(1)) != null) {
                long campaign = store.campaignById(r.param(1)).get("id").getAsLong();
                return templates(r, t -> t.get("campaign").getAsLong() == campaign);
            }
            String key = Http.str(require(format, "format"), "key");
            return templates(r, t -> key.equals(Http.str(t, "format")));
        });
        router.add("GET", "brand/companies/{c}/campaigns/{id}/templates", r -> {
            long campaign = require(store.campaignById(r.param(1)), "campaign").get("id").getAsLong();
            return templates(r, t -> t.get("campaign").getAsLong() == campaign);
        });
        router.add("GET", "brand/companies/{c}/templates/{id}", r -> {
            catalogue(r);
            return Response.ok(require(store.templateById(r.param(1)), "template"));
        });
        router.add("GET", "brand/companies/{c}/templates/{id}/templatepermissions/me", this::templatePermissions);
        // What a template's automation fills: the template's placeholders by asset type ("Text": [{id, label}], ...).
        router.add("GET", "brand/companies/{c}/templates/{id}/placeholders", this::templatePlaceholders);
        router.add("GET", "brand/companies/{c}/templates/{id}/placeholders/configuration", this::templatePlaceholders);
        // A template's preview (its "image_url"): a plain page of its first page's proportions, as DesignApi's previews/.
        router.add("GET", "template-previews/{id}/{size}/page\\.png", r -> DesignApi.plainPage(
                require(store.templateById(r.param(0)), "template").getAsJsonArray("pages").get(0).getAsJsonObject(), r.param(1)));
        router.add("POST", "business/event", this::event);
    }

    private Response templatePlaceholders(Request r) {
        catalogue(r);
        JsonObject t = require(store.templateById(r.param(1)), "template");
        JsonObject o = new JsonObject();
        o.add("placeholders", t.has("placeholders") ? t.get("placeholders").deepCopy() : new JsonObject());
        return Response.ok(o);
    }

    private JsonObject status() {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        o.addProperty("timestamp", Store.now());
        o.addProperty("up_since", startedAt);
        return o;
    }

    private static JsonObject require(JsonObject o, String what) {
        if (o == null) throw new HttpError(404, "no_such_" + what, "No such " + what);
        return o;
    }

    /** The catalogue is readable to whoever may see the workspace (the shared one is public: guests too). */
    private Store.Company catalogue(Request r) {
        return workspaces.visible(r, r.param(0));
    }

    private static JsonArray filter(JsonArray items, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) if (keep.test(e.getAsJsonObject())) out.add(e);
        return out;
    }

    /** The formats with how many templates each has (total_templates), none of them drafts (total_drafts). */
    private JsonArray counted(JsonArray formats) {
        JsonArray out = new JsonArray();
        for (JsonElement e : formats) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            String key = Http.str(f, "key");
            f.addProperty("total_templates", filter(store.templates, t -> key.equals(Http.str(t, "format"))).size());
            f.addProperty("total_drafts", 0);
            out.add(f);
        }
        return out;
    }

    /** A file of the seed's assets (seed/assets/config/...); a language's file falls back to English. */
    private Response configFile(Request r) {
        String name = r.param(0);
        if (name.contains("..")) throw new HttpError(400, "bad_path", "Bad path");
        String text = resource("/seed/assets/config/" + name);
        if (text == null && name.matches("[a-zA-Z_-]+/.+"))
            text = resource("/seed/assets/config/en/" + name.substring(name.indexOf('/') + 1));
        if (text == null) throw new HttpError(404, "not_found", "No such file: config/" + name);
        return new Response(200, text, "application/json; charset=utf-8");
    }

    /** A category of the web editor's shape library (seed/assets/js/editor/modules/shapelib/), served by the editor's host. */
    private Response shapeLibrary(Request r) {
        String name = r.param(0);
        if (name.contains("..")) throw new HttpError(400, "bad_path", "Bad path");
        String text = resource("/seed/assets/js/editor/modules/shapelib/" + name);
        if (text == null) throw new HttpError(404, "not_found", "No such file: " + name);
        return new Response(200, text, "application/json; charset=utf-8");
    }

    static String resource(String path) {
        try (InputStream in = ContentApi.class.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app keeps "endpoint?consume" -> "key?version" and asks the versioned form while the version holds; the
     * version is the catalogue's, bumped when it changes.
     */
    private Response versions(Request r) {
        Store.Company c = catalogue(r);
        String base = "brand/companies/" + r.param(0) + "/";
        Map<String, String> endpoints = new HashMap<>();
        endpoints.put(base + "campaigns?consume", base + "campaigns");
        endpoints.put(base + "formats?consume", base + "formats");
        endpoints.put(base + "templates?consume", base + "templates");
        for (JsonElement f : store.formats) {
            String id = f.getAsJsonObject().get("id").getAsString();
            endpoints.put(base + "formats/" + id + "/templates?consume", base + "formats/" + id + "/templates");
        }
        for (JsonElement cat : store.campaigns) {
            String id = cat.getAsJsonObject().get("id").getAsString();
            endpoints.put(base + "campaigns/" + id + "/formats?consume", base + "campaigns/" + id + "/formats");
            endpoints.put(base + "campaigns/" + id + "/templates?consume", base + "campaigns/" + id + "/templates");
        }
        JsonObject out = new JsonObject();
        endpoints.forEach((endpoint, key) -> {
            JsonObject v = new JsonObject();
            v.addProperty("key", key);
            v.addProperty("version", store.catalogueVersion);
            v.addProperty("company", c.id);
            out.add(endpoint, v);
        });
        return Response.ok(out);
    }

    private Response campaigns(Request r) {
        catalogue(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : store.campaigns) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.remove("formats"); // the app joins formats (GET .../formats) to campaigns itself
            out.add(c);
        }
        return Response.ok(out);
    }

    /** Templates that [keep] selects, searched by ?search= in title and keywords, paged by ?first=&limit=. */
    private Response templates(Request r, Predicate<JsonObject> keep) {
        catalogue(r);
        String search = r.query("search");
        String q = search == null ? null : search.toLowerCase(Locale.ROOT).trim();
        JsonArray matching = filter(store.templates, t -> keep.test(t) && (q == null || q.isEmpty()
                || Http.str(t, "title").toLowerCase(Locale.ROOT).contains(q)
                || String.valueOf(t.get("keywords")).toLowerCase(Locale.ROOT).contains(q)));
        int first = Math.max(0, r.queryInt("first", 0));
        int limit = Math.max(0, r.queryInt("limit", 30));
        JsonArray page = new JsonArray();
        for (int i = first; i < matching.size() && i < first + limit; i++) {
            JsonObject t = matching.get(i).getAsJsonObject().deepCopy();
            t.addProperty("image_url", store.address + "template-previews/" + t.get("id").getAsString() + "/877/page.png");
            page.add(t);
        }
        return Response.ok(page);
    }

    private Response templatePermissions(Request r) {
        Store.Company c = catalogue(r);
        JsonObject t = require(store.templateById(r.param(1)), "template");
        JsonObject o = new JsonObject();
        o.addProperty("template", t.get("id").getAsLong());
        o.addProperty("company", c.id);
        boolean signedIn = r.user != null;
        o.addProperty("can_use", signedIn);
        o.addProperty("can_edit", signedIn && store.membership(c.id, r.user.id) != null
                && store.membership(c.id, r.user.id).isAdmin);
        return Response.ok(o);
    }

    private Response event(Request r) {
        JsonObject e = r.json();
        e.addProperty("received_at", Store.now());
        if (r.user != null) e.addProperty("user", r.user.id);
        store.events.add(e);
        return Response.noContent();
    }
}
