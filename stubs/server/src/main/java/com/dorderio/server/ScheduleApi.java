package com.dorderio.server;

// Stands in for the app's backend server: scheduled social posts - schedule a design for social accounts at given
// times (POST schedulepost/), list them (schedulepost/getposts, ?posted=0), change or delete them
// (schedulepost/editpost, schedulepost/deletepost) and ask for one to go out now (postscheduled/postnow); a post's
// image is its design's first page, rendered here while the page has none (schedulepost/images/{design}.png). No social
// network is reached from here, so a post asked to go out now is marked failed (posted 2).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.util.ArrayList;
import java.util.List;

final class ScheduleApi {
    private final Store store;
    /** Every scheduled post, one per account and time, with "user" naming its owner. */
    private final List<JsonObject> posts = new ArrayList<>();

    ScheduleApi(Store store) { this.store = store; }

    void register(Http.Router router) {
        router.add("POST", "schedulepost/?", this::schedule);
        router.add("GET", "schedulepost/getposts", this::list);
        router.add("POST", "schedulepost/deletepost", r -> {
            for (JsonObject p : owned(r)) posts.remove(p);
            return Response.ok(new JsonObject());
        });
        router.add("POST", "schedulepost/editpost", this::edit);
        router.add("GET", "schedulepost/images/{id}\\.png", r -> {
            Store.Design d = store.designs.get(Long.parseLong(r.param(0)));
            if (d == null) throw new HttpError(404, "no_such_design", "No such design");
            JsonObject size = d.pages.size() > 0 ? d.pages.get(0).getAsJsonObject() : d.projectFormat;
            return Response.file(ExportApi.image("png", size.get("width").getAsInt(), size.get("height").getAsInt()), "image/png");
        });
        router.add("POST", "postscheduled/postnow", r -> {
            for (JsonObject p : owned(r)) {
                p.addProperty("posted", 2);
                p.addProperty("modified_at", Store.now());
            }
            return Response.ok(new JsonObject());
        });
    }

    private Response schedule(Request r) {
        Store.User u = r.requireUser();
        JsonObject body = r.json();
        JsonArray times = array(body, "schedule_times");
        JsonArray targets = array(body, "targets");
        if (times.size() == 0) throw new HttpError(400, "times_required", "Pick a time for the post");
        if (targets.size() == 0) throw new HttpError(400, "targets_required", "Pick an account for the post");
        String designId = Http.str(body, "design_id");
        Store.Design design = null;
        // The web names the design by its encoded id; the app by its numeric id (project_id, a page's id as design_id).
        for (Store.Design d : store.designs.values())
            if (String.valueOf(d.id).equals(designId) || String.valueOf(d.encodedId).equals(Http.str(body, "project_id"))
                    || String.valueOf(d.id).equals(Http.str(body, "project_id"))) design = d;
        if (design == null || design.createdById != u.id) throw new HttpError(404, "no_such_design", "No such design");
        JsonArray created = new JsonArray();
        for (JsonElement target : targets) {
            JsonObject t = target.getAsJsonObject();
            for (JsonElement time : times) {
                JsonObject p = new JsonObject();
                p.addProperty("id", String.valueOf(store.newId()));
                p.addProperty("user", u.id);
                p.addProperty("design_id", designId);
                p.addProperty("project_id", Http.str(body, "project_id"));
                p.addProperty("social_network_type", Http.str(t, "social_network_type"));
                p.addProperty("social_network_id", Http.str(t, "social_network_id"));
                p.addProperty("schedule_time", time.getAsString());
                p.add("additional_data", t.has("additional_data") ? t.get("additional_data") : new JsonObject());
                JsonElement image = design.pages.size() > 0 ? design.pages.get(0).getAsJsonObject().get("image_url") : null;
                // A page not rendered yet is posted as the server renders it (schedulepost/images/{design}.png).
                p.addProperty("post_image", image == null || image.isJsonNull()
                        ? "http://" + r.headers.getOrDefault("host", "localhost") + "/schedulepost/images/" + design.id + ".png"
                        : image.getAsString());
                p.addProperty("posted", 0);
                p.addProperty("modified_at", Store.now());
                posts.add(p);
                created.add(p);
            }
        }
        return Response.ok(created);
    }

    private Response list(Request r) {
        Store.User u = r.requireUser();
        boolean futureOnly = "0".equals(r.query("posted"));
        JsonArray out = new JsonArray();
        for (JsonObject p : posts)
            if (p.get("user").getAsLong() == u.id && (!futureOnly || p.get("posted").getAsInt() == 0)) out.add(p);
        return Response.ok(out);
    }

    private Response edit(Request r) {
        JsonObject edit = r.json().getAsJsonObject("edit_data");
        for (JsonObject p : owned(r)) {
            if (edit != null) {
                if (edit.has("posted")) p.addProperty("posted", edit.get("posted").getAsInt());
                if (edit.has("schedule_time")) p.addProperty("schedule_time", edit.get("schedule_time").getAsString());
                if (edit.has("additional_data")) {
                    JsonObject data = p.getAsJsonObject("additional_data");
                    for (var e : edit.getAsJsonObject("additional_data").entrySet()) data.add(e.getKey(), e.getValue());
                }
            }
            p.addProperty("modified_at", Store.now());
        }
        return Response.ok(new JsonObject());
    }

    /** The caller's posts that the body's post_ids name; 404 when one is not theirs. */
    private List<JsonObject> owned(Request r) {
        Store.User u = r.requireUser();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : array(r.json(), "post_ids")) {
            JsonObject found = null;
            for (JsonObject p : posts)
                if (p.get("id").getAsString().equals(id.getAsString()) && p.get("user").getAsLong() == u.id) found = p;
            if (found == null) throw new HttpError(404, "no_such_post", "No such post: " + id.getAsString());
            out.add(found);
        }
        return out;
    }

    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
