package com.dorderio.server;

// Stands in for the app's backend server: workspaces (companies) and their members - GET/POST brand/companies,
// GET brand/companies/{id} (?customisation=true), the memberships (list, "me", PUT, DELETE) and the placeholders.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;

final class WorkspaceApi {
    private final Store store;

    WorkspaceApi(Store store) { this.store = store; }

    void register(Http.Router router) {
        router.add("GET", "brand/companies", this::list);
        router.add("POST", "brand/companies", this::create);
        router.add("GET", "brand/companies/{c}", r -> Response.ok(store.companyJson(visible(r, r.param(0)))));
        router.add("PATCH", "brand/companies/{c}", this::rename);
        router.add("GET", "brand/companies/{c}/memberships", this::members);
        router.add("GET", "brand/companies/{c}/memberships/me", this::me);
        router.add("GET", "brand/companies/{c}/memberships/team", this::members);
        router.add("POST", "brand/companies/{c}/memberships", this::invite);
        router.add("PUT", "brand/companies/{c}/memberships/{m}", this::updateMember);
        router.add("PATCH", "brand/companies/{c}/memberships/{m}", this::updateMember);
        router.add("DELETE", "brand/companies/{c}/memberships/{m}", this::removeMember);
        router.add("GET", "brand/companies/{c}/placeholders/me", r -> {
            member(r, r.param(0));
            return Response.ok(new JsonArray());
        });
    }

    /** A company the caller may see: one they belong to, or a public one. */
    Store.Company visible(Request r, String idOrDomain) {
        Store.Company c = store.company(idOrDomain);
        if (c == null) throw new HttpError(404, "no_such_company", "No such workspace: " + idOrDomain);
        if (c.isPublic) return c;
        if (r.user == null) throw new HttpError(403, "not_signed_in", "Sign in first");
        if (store.membership(c.id, r.user.id) == null) throw new HttpError(403, "not_a_member", "Not a member of this workspace");
        return c;
    }

    /** The caller's membership in the company; 403 when there is none. */
    Store.Membership member(Request r, String idOrDomain) {
        Store.User u = r.requireUser();
        Store.Company c = store.company(idOrDomain);
        if (c == null) throw new HttpError(404, "no_such_company", "No such workspace: " + idOrDomain);
        Store.Membership m = store.membership(c.id, u.id);
        if (m == null) throw new HttpError(403, "not_a_member", "Not a member of this workspace");
        return m;
    }

    private Response list(Request r) {
        Store.User u = r.requireUser();
        boolean ownOnly = "true".equals(r.query("owner"));
        JsonArray out = new JsonArray();
        for (Store.Company c : store.companies.values()) {
            if (c.id == Store.DEFAULT_COMPANY_ID) continue; // the shared catalogue is no one's workspace
            if (store.membership(c.id, u.id) == null) continue;
            if (ownOnly && c.ownerId != u.id) continue;
            out.add(store.companyJson(c));
        }
        return Response.ok(out);
    }

    private Response create(Request r) {
        Store.User u = r.requireUser();
        JsonObject body = r.json();
        String name = Http.str(body, "name");
        JsonElement parents = body.get("parent_companies");
        boolean hasParent = parents != null && parents.isJsonArray() && parents.getAsJsonArray().size() > 0;
        // A customised workspace is named after its parent until its automation fills in the company's name.
        if ((name == null || name.isBlank()) && hasParent && body.has("customisation"))
            name = parents.getAsJsonArray().get(0).getAsString();
        if (name == null || name.isBlank()) throw new HttpError(400, "name_required", "A workspace needs a name");
        String domain = Http.str(body, "domain");
        if (domain == null || domain.isBlank())
            domain = name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (domain.isEmpty()) domain = "workspace";
        String base = domain;
        for (int i = 2; store.company(domain) != null; i++) domain = base + "-" + i;
        Store.Company c = new Store.Company();
        c.id = store.newId();
        c.name = name.trim();
        c.domain = domain;
        c.logo = Http.str(body, "logo");
        c.ownerId = u.id;
        c.createdAt = Store.now();
        if (hasParent) {
            Store.Company parent = store.company(parents.getAsJsonArray().get(0).getAsString());
            if (parent != null) c.parentId = parent.id;
        }
        store.companies.put(c.id, c);
        store.addMember(c.id, u.id, true);
        return Response.json(201, store.companyJson(c));
    }

    private Response rename(Request r) {
        Store.Membership m = member(r, r.param(0));
        if (!m.isAdmin) throw new HttpError(403, "not_an_admin", "Only an admin can change the workspace");
        Store.Company c = store.companies.get(m.companyId);
        JsonObject body = r.json();
        String name = Http.str(body, "name");
        if (name != null && !name.isBlank()) c.name = name.trim();
        String logo = Http.str(body, "logo");
        if (logo != null) c.logo = logo;
        return Response.ok(store.companyJson(c));
    }

    private Response members(Request r) {
        Store.Membership mine = member(r, r.param(0));
        JsonArray out = new JsonArray();
        java.util.List<Store.Membership> all = store.members(mine.companyId);
        int first = Math.max(0, r.queryInt("first", 0));
        int limit = r.queryInt("limit", all.size());
        for (int i = first; i < all.size() && i < first + limit; i++) out.add(store.membershipJson(all.get(i)));
        return Response.ok(out);
    }

    /**
     * An admin invites an address ("details": [{type: "email", content}]): 201 with the new membership (the account
     * of that address joins; an address with no account yet holds an open invitation until it signs up), 409 when
     * the address is already a member or invited, 400 when it is no address.
     */
    private Response invite(Request r) {
        Store.Membership mine = member(r, r.param(0));
        if (!mine.isAdmin) throw new HttpError(403, "not_an_admin", "Only an admin can invite members");
        JsonObject body = r.json();
        String email = null;
        JsonElement details = body.get("details");
        if (details != null && details.isJsonArray())
            for (JsonElement d : details.getAsJsonArray())
                if (d.isJsonObject() && "email".equals(Http.str(d.getAsJsonObject(), "type")))
                    email = Http.str(d.getAsJsonObject(), "content");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new HttpError(400, "email_required", "An invitation needs an e-mail address");
        email = email.trim().toLowerCase(java.util.Locale.ROOT);
        Store.User u = store.userByEmail(email);
        for (Store.Membership m : store.members(mine.companyId))
            if (email.equals(m.invitedEmail) || u != null && m.userId == u.id)
                throw new HttpError(409, "already_a_member", "Already a member of this workspace: " + email);
        Store.Membership m = new Store.Membership();
        m.id = store.newId();
        m.companyId = mine.companyId;
        m.userId = u == null ? 0 : u.id;
        JsonElement admin = body.get("is_admin");
        m.isAdmin = admin != null && admin.isJsonPrimitive() && admin.getAsBoolean();
        m.contactToken = Passwords.token(24);
        m.invitedEmail = email;
        store.memberships.add(m);
        return Response.json(201, store.membershipJson(m));
    }

    private Response me(Request r) {
        return Response.ok(store.membershipJson(member(r, r.param(0))));
    }

    private Store.Membership target(Request r, Store.Membership mine) {
        String id = r.param(1);
        if (id.equals("me")) return mine;
        for (Store.Membership m : store.members(mine.companyId))
            if (String.valueOf(m.id).equals(id)) return m;
        throw new HttpError(404, "no_such_member", "No such member");
    }

    private Response updateMember(Request r) {
        Store.Membership mine = member(r, r.param(0));
        Store.Membership m = target(r, mine);
        if (m != mine && !mine.isAdmin) throw new HttpError(403, "not_an_admin", "Only an admin can change other members");
        JsonObject body = r.json();
        String unit = Http.str(body, "paper_measure_unit");
        if (unit != null) m.paperMeasureUnit = unit;
        JsonElement admin = body.get("is_admin");
        if (admin != null && admin.isJsonPrimitive() && mine.isAdmin) m.isAdmin = admin.getAsBoolean();
        return Response.ok(store.membershipJson(m));
    }

    private Response removeMember(Request r) {
        Store.Membership mine = member(r, r.param(0));
        Store.Membership m = target(r, mine);
        if (m != mine && !mine.isAdmin) throw new HttpError(403, "not_an_admin", "Only an admin can remove other members");
        store.memberships.remove(m);
        return Response.noContent();
    }
}
