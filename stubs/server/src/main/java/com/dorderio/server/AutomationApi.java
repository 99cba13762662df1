package com.dorderio.server;

// Stands in for the app's backend server: a template's automation (POST brand/companies/{c}/content-automations/
// template, with "template", "company_id" and the filled "placeholders": asset type -> key -> value) makes the caller
// a design of the template in the workspace named, whose pages carry the filled placeholders. The template's
// placeholders themselves are read through ContentApi.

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
    }

    private Response automateTemplate(Request r) {
        JsonObject body = r.json();
        JsonObject t = store.templateById(String.valueOf(Http.str(body, "template")));
        if (t == null) throw new HttpError(404, "no_such_template", "No such template: " + Http.str(body, "template"));
        Store.Membership m = workspaces.member(r, body.has("company_id") ? Http.str(body, "company_id") : r.param(0));
        JsonObject filled = body.has("placeholders") && body.get("placeholders").isJsonObject()
                ? body.getAsJsonObject("placeholders") : new JsonObject();

        Store.Design d = store.newDesign(m);
        d.templateId = t.get("id").getAsLong();
        d.format = Http.str(t, "format");
        JsonObject format = store.formatById(d.format);
        d.projectFormat = format == null ? null : format.deepCopy();
        d.name = Http.str(t, "title");
        d.pages = t.getAsJsonArray("pages").deepCopy();
        for (JsonElement page : d.pages) page.getAsJsonObject().add("placeholders", filled.deepCopy());
        store.designs.put(d.id, d);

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
}
