/*
 * Keeps designs and folders in the shared Store's maps and answers each route registered on the
 * router from them, converting a design to JSON through store.designJson. Workspace routes first
 * take the caller's membership from WorkspaceApi.member, and then canSee admits only designs the
 * caller created or ones shared with the team; anywhere also lets a signed-in user read any public
 * design without membership. Edits that change a design (update, duplicatePage, deletePage) set
 * updatedAt, which list uses to sort newest first, with the id breaking ties, before it slices a
 * page. Folders are linked by parentId, where 0 stands for the root, and folderOf and createFolder
 * accept a folder only if it belongs to the same workspace.
 */
package com.dorderio.server;

// Stands in for the app's backend server: the user's designs (projects) and their folders in a workspace -
// GET/POST brand/companies/{c}/designs (?pdf&empty: a PDF's design, its pages to come) (?page= or ?first=&limit=, ?folder=,
// ?q[name.keyword]=; a POST with based_on copies a design), GET/PATCH/DELETE brand/companies/{c}/designs/{id}, GET
// brand/designs/{id} and projects/{id}, POST (based_on: a copy of a page) and DELETE business/projects/{id}/pages/{page},
// and designs-folders; a page's preview (previews/{design}/{page}/{size}/page.png, the page's "image_url"), a plain page
// drawn at that size.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class DesignApi {
    private final Store store;
    private final WorkspaceApi workspaces;

    DesignApi(Store store, WorkspaceApi workspaces) {
        this.store = store;
        this.workspaces = workspaces;
    }

    void register(Http.Router router) {
        router.add("GET", "brand/companies/{c}/designs", this::list);
        router.add("POST", "brand/companies/{c}/designs", this::create);
        router.add("GET", "brand/companies/{c}/designs/{id}", r -> Response.ok(store.designJson(inCompany(r))));
        router.add("PATCH", "brand/companies/{c}/designs/{id}", this::update);
        router.add("PUT", "brand/companies/{c}/designs/{id}", this::update);
        router.add("DELETE", "brand/companies/{c}/designs/{id}", this::delete);
        router.add("GET", "brand/designs/{id}", r -> Response.ok(store.designJson(anywhere(r, r.param(0)))));
        router.add("GET", "projects/{id}", r -> Response.ok(store.designJson(anywhere(r, r.param(0)))));
        router.add("POST", "business/projects/{id}/pages", this::duplicatePage);
        router.add("DELETE", "business/projects/{id}/pages/{page}", this::deletePage);
        router.add("GET", "previews/{id}/{page}/{size}/page\\.png", this::preview);
        router.add("GET", "brand/companies/{c}/designs-folders", r -> folders(r, null));
        router.add("GET", "brand/companies/{c}/designs-folders/{id}/children", r -> folders(r, r.param(1)));
        router.add("POST", "brand/companies/{c}/designs-folders", this::createFolder);
    }

    private Store.Design find(String id) {
        for (Store.Design d : store.designs.values())
            if (d.encodedId.equals(id) || String.valueOf(d.id).equals(id)) return d;
        return null;
    }

    /** A design of the workspace in the path that the caller, a member, may open. */
    private Store.Design inCompany(Request r) {
        Store.Membership m = workspaces.member(r, r.param(0));
        Store.Design d = find(r.param(1));
        if (d == null || d.companyId != m.companyId || !canSee(d, m))
            throw new HttpError(404, "no_such_design", "No such design");
        return d;
    }

    private Store.Design anywhere(Request r, String id) {
        Store.User u = r.requireUser();
        Store.Design d = find(id);
        if (d != null && d.isPublic) return d;
        Store.Membership m = d == null ? null : store.membership(d.companyId, u.id);
        if (d == null || m == null || !canSee(d, m)) throw new HttpError(404, "no_such_design", "No such design");
        return d;
    }

    /** Your own designs, and the ones shared with the team. */
    private static boolean canSee(Store.Design d, Store.Membership m) {
        return d.createdById == m.userId || d.isTeamShared;
    }

    private Response list(Request r) {
        Store.Membership m = workspaces.member(r, r.param(0));
        String folder = r.query("folder");
        String name = r.query("q[name.keyword]");
        List<Store.Design> found = new ArrayList<>();
        for (Store.Design d : store.designs.values()) {
            if (d.companyId != m.companyId || !canSee(d, m)) continue;
            if (folder != null && !folder.equals(String.valueOf(d.folderId))) continue;
            if (name != null && !d.name.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) continue;
            found.add(d);
        }
        found.sort(Comparator.comparingLong((Store.Design d) -> d.updatedAt).thenComparingLong(d -> d.id).reversed());
        // The app's lists ask page by page (?page=0, 1, ...), 20 a page; other callers give first/limit.
        int page = r.queryInt("page", -1);
        int limit = Math.max(0, r.queryInt("limit", page >= 0 ? 20 : found.size()));
        int first = Math.max(0, r.queryInt("first", Math.max(0, page) * limit));
        JsonArray out = new JsonArray();
        for (int i = first; i < found.size() && i < first + limit; i++) out.add(store.designJson(found.get(i)));
        return Response.ok(out);
    }

    private Response create(Request r) {
        Store.Membership m = workspaces.member(r, r.param(0));
        JsonObject body = r.json();
        Store.Design d = store.newDesign(m);
        String basedOn = Http.str(body, "based_on");
        if (basedOn != null) { // a copy of a design the caller may open: its format, pages, name and folder
            Store.Design source = find(basedOn);
            if (source == null || source.companyId != m.companyId || !canSee(source, m))
                throw new HttpError(404, "no_such_design", "No such design");
            d.format = source.format;
            d.projectFormat = source.projectFormat == null ? null : source.projectFormat.deepCopy();
            d.templateId = source.templateId;
            d.pages = source.pages.deepCopy();
            for (JsonElement page : d.pages)
                if (page.isJsonObject()) page.getAsJsonObject().addProperty("id", store.newId());
            String name = Http.str(body, "name");
            d.name = name != null && !name.isBlank() ? name.trim() : source.name;
            d.folderId = body.has("folder") ? folderOf(body, m.companyId) : source.folderId;
            store.designs.put(d.id, d);
            return Response.json(201, store.designJson(d));
        }
        String template = Http.str(body, "template");
        JsonObject t = template == null ? null : store.templateById(template);
        if (template != null && !template.equals("-1") && t == null)
            throw new HttpError(404, "no_such_template", "No such template: " + template);
        String formatKey = Http.str(body, "format");
        if (formatKey == null && t != null) formatKey = Http.str(t, "format");
        JsonObject format = formatKey == null ? null : store.formatById(formatKey);
        // A PDF's design (?pdf&empty) names its size as custom_format.
        JsonObject size = body.has("custom_format") && body.get("custom_format").isJsonObject() ? body.getAsJsonObject("custom_format") : body;
        if (format == null && size.has("width") && size.has("height")) {
            format = new JsonObject(); // a custom size
            format.addProperty("key", "custom");
            format.addProperty("is_custom", true);
            format.add("width", size.get("width"));
            format.add("height", size.get("height"));
            format.add("unit", size.has("unit") ? size.get("unit") : null);
            formatKey = "custom";
        }
        if (format == null) throw new HttpError(400, "format_required", "A design needs a format or a size");
        d.format = formatKey;
        d.projectFormat = format.deepCopy();
        if (t != null) {
            d.templateId = t.get("id").getAsLong();
            d.pages = t.getAsJsonArray("pages").deepCopy();
        } else if (!r.query.containsKey("empty")) { // an empty one gets its pages from the PDF (pdf-server/receive)
            JsonObject page = new JsonObject();
            page.addProperty("id", store.newId());
            page.addProperty("name", "Page 1");
            page.add("width", format.get("width"));
            page.add("height", format.get("height"));
            page.add("image_url", null);
            d.pages.add(page);
        }
        String name = Http.str(body, "name");
        d.name = name != null && !name.isBlank() ? name.trim() : t != null ? Http.str(t, "title") : "Untitled design";
        d.folderId = folderOf(body, m.companyId);
        store.designs.put(d.id, d);
        return Response.json(201, store.designJson(d));
    }

    /**
     * A page's preview at the size its address names (its longer side: the app swaps "/877/" for "/344/" ...): a white
     * page of the page's proportions in a grey frame, for this server draws no content.
     */
    private Response preview(Request r) {
        Store.Design d = find(r.param(0));
        JsonObject page = null;
        if (d != null)
            for (JsonElement p : d.pages) if (r.param(1).equals(Http.str(p.getAsJsonObject(), "id"))) page = p.getAsJsonObject();
        if (page == null) throw new HttpError(404, "no_such_page", "No such page");
        return plainPage(page, r.param(2));
    }

    /** A white page of [page]'s proportions in a grey frame, its longer side the size [size] names ("877"). */
    static Response plainPage(JsonObject page, String size) {
        String digits = size.replaceAll("[^0-9].*", "");
        double side = digits.isEmpty() ? 1754 : Integer.parseInt(digits);
        double w = Math.max(1, page.get("width").getAsDouble()), h = Math.max(1, page.get("height").getAsDouble());
        int width = (int) Math.max(1, Math.round(w * side / Math.max(w, h))), height = (int) Math.max(1, Math.round(h * side / Math.max(w, h)));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(java.awt.Color.LIGHT_GRAY);
        g.drawRect(0, 0, width - 1, height - 1);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return Response.file(out.toByteArray(), "image/png");
    }

    private long folderOf(JsonObject body, long companyId) {
        JsonElement f = body.get("folder");
        if (f == null || f.isJsonNull()) return 0L;
        long id = f.getAsLong();
        if (id == 0L) return 0L;
        Store.Folder folder = store.folders.get(id);
        if (folder == null || folder.companyId != companyId) throw new HttpError(404, "no_such_folder", "No such folder");
        return id;
    }

    private Response update(Request r) {
        Store.Design d = inCompany(r);
        JsonObject body = r.json();
        String name = Http.str(body, "name");
        if (name != null && !name.isBlank()) d.name = name.trim();
        String description = Http.str(body, "description");
        if (description != null) d.description = description;
        if (body.has("folder")) d.folderId = folderOf(body, d.companyId);
        JsonElement pages = body.get("pages");
        if (pages != null && pages.isJsonArray()) d.pages = pages.getAsJsonArray();
        if (body.has("is_public")) d.isPublic = body.get("is_public").getAsBoolean();
        if (body.has("is_team_shared")) d.isTeamShared = body.get("is_team_shared").getAsBoolean();
        d.updatedAt = Store.now();
        return Response.ok(store.designJson(d));
    }

    private Response delete(Request r) {
        Store.Design d = inCompany(r);
        if (d.createdById != r.user.id) throw new HttpError(403, "not_the_owner", "Only its creator can delete a design");
        store.designs.remove(d.id);
        return Response.noContent();
    }

    /** Copies the page named in based_on (its id) of the design {id} right after it (the editor's page order); its creator only. */
    private Response duplicatePage(Request r) {
        Store.Design d = anywhere(r, r.param(0));
        if (d.createdById != r.user.id) throw new HttpError(403, "not_the_owner", "Only its creator can change a design");
        String basedOn = Http.str(r.json(), "based_on");
        for (int i = 0; i < d.pages.size(); i++) {
            JsonObject page = d.pages.get(i).getAsJsonObject();
            if (basedOn != null && basedOn.equals(Http.str(page, "id"))) {
                JsonObject copy = page.deepCopy();
                copy.addProperty("id", store.newId());
                d.pages.asList().add(i + 1, copy);
                d.updatedAt = Store.now();
                return Response.json(201, copy);
            }
        }
        throw new HttpError(404, "no_such_page", "No such page");
    }

    /** Deletes the page {page} (its id) of the design {id} (the editor's page order); its creator only. */
    private Response deletePage(Request r) {
        Store.Design d = anywhere(r, r.param(0));
        if (d.createdById != r.user.id) throw new HttpError(403, "not_the_owner", "Only its creator can change a design");
        for (int i = 0; i < d.pages.size(); i++) {
            JsonElement pageId = d.pages.get(i).getAsJsonObject().get("id");
            if (pageId != null && r.param(1).equals(pageId.getAsString())) {
                d.pages.remove(i);
                d.updatedAt = Store.now();
                JsonObject out = new JsonObject();
                out.addProperty("status", "success");
                return Response.ok(out);
            }
        }
        throw new HttpError(404, "no_such_page", "No such page");
    }

    private Response folders(Request r, String parent) {
        Store.Membership m = workspaces.member(r, r.param(0));
        long parentId = parent == null || parent.equals("root") ? 0L : Long.parseLong(parent);
        JsonArray out = new JsonArray();
        for (Store.Folder f : store.folders.values())
            if (f.companyId == m.companyId && (parent == null || f.parentId == parentId)) out.add(store.folderJson(f));
        return out.size() == 0 ? Response.noContent() : Response.ok(out);
    }

    private Response createFolder(Request r) {
        Store.Membership m = workspaces.member(r, r.param(0));
        JsonObject body = r.json();
        String name = Http.str(body, "name");
        if (name == null || name.isBlank()) throw new HttpError(400, "name_required", "A folder needs a name");
        Store.Folder f = new Store.Folder();
        f.id = store.newId();
        f.companyId = m.companyId;
        f.name = name.trim();
        f.createdById = m.userId;
        String parent = Http.str(body, body.has("folder") ? "folder" : "parent"); // the app names the parent "folder"
        if (parent != null && !parent.equals("root") && !parent.equals("0")) {
            Store.Folder p = store.folders.get(Long.parseLong(parent));
            if (p == null || p.companyId != m.companyId) throw new HttpError(404, "no_such_folder", "No such folder");
            f.parentId = p.id;
        }
        store.folders.put(f.id, f);
        return Response.json(201, store.folderJson(f));
    }
}
