package com.dorderio.server;

// Stands in for the app's backend server: the community - the public designs of everyone, newest first
// (POST explore/loadmore/modified/), of one user (POST profile/loadmore/, "id": the user's public id) and of the
// users the caller follows (POST following/loadmore/), each a page of "nextpage" with "morepages" 0 once a page is
// empty; following and unfollowing a user (POST friends/add, friends/remove/, "id"). Nobody needs approval to be
// followed here.

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class CommunityApi {
    private static final int PAGE_SIZE = 20;
    private final Store store;
    /** user id -> the ids of the users they follow. */
    private final Map<Long, Set<Long>> follows = new HashMap<>();

    CommunityApi(Store store) { this.store = store; }

    void register(Http.Router router) {
        router.add("POST", "explore/loadmore/modified/?", r -> {
            r.requireUser();
            return Response.ok(page(r, d -> true, "lstscbook"));
        });
        router.add("POST", "profile/loadmore/?", r -> {
            r.requireUser();
            Store.User owner = user(Http.str(r.json(), "id"));
            return Response.ok(page(r, d -> d.createdById == owner.id, "lstscbook"));
        });
        router.add("POST", "following/loadmore/?", this::following);
        router.add("POST", "friends/add/?", r -> {
            Store.User followed = user(Http.str(r.json(), "id"));
            if (followed.id == r.requireUser().id) throw new HttpError(400, "self", "You can't follow yourself");
            follows.computeIfAbsent(r.user.id, k -> new HashSet<>()).add(followed.id);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("status", true);
            return Response.ok(o);
        });
        router.add("POST", "friends/remove/?", r -> {
            Store.User followed = user(Http.str(r.json(), "id"));
            JsonObject o = new JsonObject();
            o.addProperty("success", follows.getOrDefault(r.requireUser().id, new HashSet<>()).remove(followed.id));
            return Response.ok(o);
        });
    }

    private Response following(Request r) {
        Set<Long> followed = follows.getOrDefault(r.requireUser().id, new HashSet<>());
        JsonObject answer = page(r, d -> followed.contains(d.createdById), "scrapbook_ids");
        JsonObject content = answer.getAsJsonObject("content");
        JsonObject notifyObjects = new JsonObject();
        notifyObjects.add("scrapbook_ids", content.remove("scrapbook_ids"));
        JsonObject notification = new JsonObject();
        notification.addProperty("following", followed.size());
        notifyObjects.add("notification", notification);
        content.add("notify_objects", notifyObjects);
        return Response.ok(answer);
    }

    /** A user named by their public id (or internal id). */
    private Store.User user(String id) {
        for (Store.User u : store.users.values())
            if (String.valueOf(u.id).equals(id) || u.userId.equals(id)) return u;
        throw new HttpError(404, "no_such_user", "No such user");
    }

    /** Page "nextpage" of the public designs that [which] takes, newest first, under content.[key]. */
    private JsonObject page(Request r, Predicate<Store.Design> which, String key) {
        String next = Http.str(r.json(), "nextpage");
        int page = next == null || !next.matches("\\d+") ? 0 : Integer.parseInt(next);
        List<Store.Design> matching = new ArrayList<>();
        for (Store.Design d : store.designs.values()) if (d.isPublic && which.test(d)) matching.add(d);
        matching.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        JsonArray items = new JsonArray();
        for (int i = page * PAGE_SIZE; i < matching.size() && i < (page + 1) * PAGE_SIZE; i++)
            items.add(store.designJson(matching.get(i)));
        JsonObject content = new JsonObject();
        content.add(key, items);
        JsonObject o = new JsonObject();
        o.addProperty("morepages", items.size() > 0 ? 1 : 0);
        o.add("content", content);
        return o;
    }
}
