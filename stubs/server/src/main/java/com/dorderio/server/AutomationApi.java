package com.dorderio.server;

// Stands in for the app's backend server: a template's automation (POST brand/companies/{c}/content-automations/
// template, with "template", "company_id" and the filled "placeholders": asset type -> key -> value) makes the caller
// a design of the template in the workspace named, whose pages carry the filled placeholders. The template's
// placeholders themselves are read through ContentApi. A collection's (campaign's) automation (POST .../content-automations/
// collection, with "campaign") makes a design of each of the campaign's templates in a new folder named after the
// campaign; the placeholders it asks for (GET brand/companies/{c}/campaigns/{id}/placeholders) are its templates'. A
// workspace's customisation (GET brand/companies/{c}/placeholders, c a workspace or an industry's) fills those of its
// automated campaigns; its automation (POST brand/companies/{c}/content-automations) names the workspace by the
// company name filled in and makes it a folder of designs of each automated campaign, one design after another, each
// told on the automation's socket channel (PendingDesignsSocket), then its end.

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;

final class AutomationApi {
    private final Store store;
    private final WorkspaceApi workspaces;

    AutomationApi(Store store, WorkspaceApi workspaces) {
        this.store = store;
        this.workspaces = workspaces;
    }

    void register(Http.Router router) {
        router.add("POST", "brand/companies/{c}/content-automations/template", this::automateTemplate);
        router.add("POST", "brand/companies/{c}/content-automations/collection", this::automateCollection);
        router.add("POST", "brand/companies/{c}/content-automations", this::automateWorkspace);
        router.add("GET", "brand/companies/{c}/campaigns/{id}/placeholders", this::campaignPlaceholders);
        router.add("GET", "brand/companies/{c}/campaigns/{id}/placeholders/configuration", this::campaignPlaceholders);
        router.add("GET", "brand/companies/{c}/placeholders", this::workspacePlaceholders);
        router.add("GET", "brand/companies/{c}/placeholders/configuration", this::workspacePlaceholders);
    }

    private Response automateTemplate(Request r) {
        JsonObject body = r.json();
        JsonObject t = store.templateById(String.valueOf(Http.str(body, "template")));
        if (t == null) throw new HttpError(404, "no_such_template", "No such template: " + Http.str(body, "template"));
        Store.Membership m = workspaces.member(r, body.has("company_id") ? Http.str(body, "company_id") : r.param(0));
        JsonObject filled = body.has("placeholders") && body.get("placeholders").isJsonObject()
                ? body.getAsJsonObject("placeholders") : new JsonObject();

        Store.Design d = designOf(m, t, filled);

        String id = String.valueOf(store.newId());
        store.automations.put(id, d.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("template", d.templateId);
        o.addProperty("company_id", m.companyId);
        o.addProperty("status", "done");
        o.add("design", store.designJson(d));
        return Response.json(201, o);
    }

    private JsonObject campaign(String id) {
        JsonObject c = store.campaignById(id);
        if (c == null) throw new HttpError(404, "no_such_campaign", "No such campaign: " + id);
        if (!c.has("is_automated") || !c.get("is_automated").getAsBoolean())
            throw new HttpError(404, "not_automated", "This campaign has no automation: " + id);
        return c;
    }

    private java.util.List<JsonObject> templatesOf(JsonObject campaign) {
        return templatesOf(store, campaign);
    }

    static java.util.List<JsonObject> templatesOf(Store store, JsonObject campaign) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement t : store.templates)
            if (t.getAsJsonObject().get("campaign").getAsLong() == campaign.get("id").getAsLong()) list.add(t.getAsJsonObject());
        return list;
    }

    /** The placeholders of the campaign's templates, each key once per asset type. */
    private Response campaignPlaceholders(Request r) {
        workspaces.visible(r, r.param(0));
        JsonObject o = new JsonObject();
        o.add("placeholders", placeholdersOf(store, campaign(r.param(1))));
        return Response.ok(o);
    }

    /** What customising a workspace (or an industry's) fills: the placeholders of its automated campaigns' templates. */
    private Response workspacePlaceholders(Request r) {
        workspaces.visible(r, r.param(0));
        JsonObject merged = new JsonObject();
        for (JsonElement c : store.campaigns)
            if (c.getAsJsonObject().has("is_automated") && c.getAsJsonObject().get("is_automated").getAsBoolean())
                placeholdersOf(store, merged, c.getAsJsonObject());
        JsonObject o = new JsonObject();
        o.add("placeholders", merged);
        return Response.ok(o);
    }

    static JsonObject placeholdersOf(Store store, JsonObject campaign) {
        return placeholdersOf(store, new JsonObject(), campaign);
    }

    /** [merged] with the placeholders of the campaign's templates, each key once per asset type. */
    private static JsonObject placeholdersOf(Store store, JsonObject merged, JsonObject campaign) {
        for (JsonObject t : templatesOf(store, campaign)) {
            if (!t.has("placeholders")) continue;
            for (java.util.Map.Entry<String, JsonElement> type : t.getAsJsonObject("placeholders").entrySet()) {
                if (!merged.has(type.getKey())) merged.add(type.getKey(), new com.google.gson.JsonArray());
                com.google.gson.JsonArray into = merged.getAsJsonArray(type.getKey());
                for (JsonElement p : type.getValue().getAsJsonArray()) {
                    boolean seen = false;
                    for (JsonElement q : into) seen |= Http.str(q.getAsJsonObject(), "id").equals(Http.str(p.getAsJsonObject(), "id"));
                    if (!seen) into.add(p.deepCopy());
                }
            }
        }
        return merged;
    }

    private Response automateCollection(Request r) {
        JsonObject body = r.json();
        JsonObject campaign = campaign(String.valueOf(Http.str(body, "campaign")));
        Store.Membership m = workspaces.member(r, body.has("company_id") ? Http.str(body, "company_id") : r.param(0));
        JsonObject filled = body.has("placeholders") && body.get("placeholders").isJsonObject()
                ? body.getAsJsonObject("placeholders") : new JsonObject();

        Store.Folder f = folderOf(m, campaign, filled);

        String id = String.valueOf(store.newId());
        store.automationFolders.put(id, f.id);
        store.automationCampaigns.put(id, campaign.get("id").getAsLong());
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("campaign", campaign.get("id").getAsLong());
        o.addProperty("company_id", m.companyId);
        o.addProperty("status", "done");
        o.add("folder", store.folderJson(f));
        return Response.json(201, o);
    }

    /**
     * A customised workspace's automation (its admin's, with the filled "placeholders"): the workspace takes the
     * company's name filled in (Text company_name) and a folder of designs of each automated campaign, as a
     * collection's automation makes, but made one by one after the answer, as a server's generation takes its time:
     * each design made is told on the automation's channel (done of total), then that it is done.
     */
    private Response automateWorkspace(Request r) {
        Store.Membership m = workspaces.member(r, r.param(0));
        if (!m.isAdmin) throw new HttpError(403, "not_an_admin", "Only an admin can customise the workspace");
        JsonObject body = r.json();
        JsonObject filled = body.has("placeholders") && body.get("placeholders").isJsonObject()
                ? body.getAsJsonObject("placeholders") : new JsonObject();
        JsonObject texts = filled.has("Text") && filled.get("Text").isJsonObject() ? filled.getAsJsonObject("Text") : new JsonObject();
        String name = Http.str(texts, "company_name");
        Store.Company company = store.companies.get(m.companyId);
        if (name != null && !name.isBlank()) company.name = name.trim();
        java.util.List<JsonObject> campaigns = new java.util.ArrayList<>();
        int total = 0;
        for (JsonElement c : store.campaigns)
            if (c.getAsJsonObject().has("is_automated") && c.getAsJsonObject().get("is_automated").getAsBoolean()) {
                campaigns.add(c.getAsJsonObject());
                total += templatesOf(c.getAsJsonObject()).size();
            }

        String id = String.valueOf(store.newId());
        store.automationCompanies.put(id, m.companyId);
        company.customising = true;
        tell(id, m.companyId, "customization_progress", 0, total);
        int designs = total;
        Thread worker = new Thread(() -> {
            int done = 0;
            for (JsonObject campaign : campaigns) {
                Store.Folder f;
                synchronized (store) { f = folder(m, campaign); }
                for (JsonObject t : templatesOf(campaign)) {
                    try {
                        Thread.sleep(5000); // longer than the app takes to open its progress screen (the host opens it when its step settles)
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (store) {
                        designOf(m, t, filled).folderId = f.id;
                        tell(id, m.companyId, "customization_progress", ++done, designs);
                    }
                }
            }
            synchronized (store) {
                company.customising = false;
                tell(id, m.companyId, "done", done, designs);
            }
        }, "workspace-customisation-" + id);
        worker.setDaemon(true);
        worker.start();

        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("company_id", m.companyId);
        o.addProperty("status", "progress");
        return Response.json(201, o);
    }

    /** Keeps the workspace automation's state and tells it on its channel. */
    private void tell(String id, long companyId, String status, int done, int total) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("status", status);
        message.addProperty("company_id", companyId);
        message.addProperty("done", done);
        message.addProperty("total", total);
        message.addProperty("progress", total == 0 ? 100 : done * 100 / total);
        store.automationStates.put(id, message);
        store.tell.accept("content_automation_" + id, message);
    }

    /** A new folder of member [m]'s workspace, named after the campaign, with a design of each of its templates. */
    private Store.Folder folderOf(Store.Membership m, JsonObject campaign, JsonObject filled) {
        Store.Folder f = folder(m, campaign);
        for (JsonObject t : templatesOf(campaign)) {
            Store.Design d = designOf(m, t, filled);
            d.folderId = f.id;
        }
        return f;
    }

    /** A new empty folder of member [m]'s workspace, named after the campaign. */
    private Store.Folder folder(Store.Membership m, JsonObject campaign) {
        Store.Folder f = new Store.Folder();
        f.id = store.newId();
        f.companyId = m.companyId;
        f.name = Http.str(campaign, "name");
        f.createdById = m.userId;
        store.folders.put(f.id, f);
        return f;
    }

    /** A new design of template [t] for member [m], its pages' placeholders filled with [filled]. */
    private Store.Design designOf(Store.Membership m, JsonObject t, JsonObject filled) {
        Store.Design d = store.newDesign(m);
        d.templateId = t.get("id").getAsLong();
        d.format = Http.str(t, "format");
        JsonObject format = store.formatById(d.format);
        d.projectFormat = format == null ? null : format.deepCopy();
        d.name = Http.str(t, "title");
        d.pages = t.getAsJsonArray("pages").deepCopy();
        for (JsonElement page : d.pages) page.getAsJsonObject().add("placeholders", filled.deepCopy());
        store.designs.put(d.id, d);
        return d;
    }
}
