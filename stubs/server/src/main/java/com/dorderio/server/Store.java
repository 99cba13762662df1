package com.dorderio.server;

// Stands in for the app's backend server: its data, kept in memory while it runs - accounts, sessions, workspaces
// (companies) and their members, designs and folders, recorded events - and the catalogue (campaigns, formats,
// templates) read from the seed file it ships (resources/seed/catalogue.json).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {

    static final class User {
        long id;
        String userId;      // the public id the app keeps as "user_id"
        String hash;        // the stable user hash the app sends with its session token
        String email;
        String passwordHash; // null for an account without a password
        String nickname = "";
        String profilePicture = "";
        String locale = "en_us"; // the account's language, one of the app's language codes (its languages.json)
        String emailToken;
        boolean emailConsent; // may the account be sent e-mails (sign-up's consent, its e-mail preferences page)
        boolean validated;
        boolean deactivated;
        String paperMeasureUnit = "auto";
        JsonArray details = new JsonArray();
        JsonArray seenPages = new JsonArray();
        long createdAt;
        String resetToken;  // set by a password reset request; the e-mailed link carries it
        JsonArray notifications = new JsonArray(); // in-app notifications, each with "is_new"
        int credits;        // never sold here: only a test's own call (ServerMain.giveCredits) gives any
    }

    static final class Company {
        long id;
        String name;
        String domain;
        String logo;
        long ownerId;       // 0: nobody's (the shared catalogue workspace)
        boolean isPublic;
        Long parentId;
        long createdAt;
        boolean customising; // its customisation's automation is still making its designs
    }

    static final class Membership {
        long id;
        long companyId;
        long userId;
        boolean isAdmin;
        String paperMeasureUnit = "auto";
        String contactToken;
        String invitedEmail; // an invitation to an address with no account yet (userId 0) until it signs up
    }

    static final class Folder {
        long id;
        long companyId;
        long parentId;      // 0: root
        String name;
        long createdById;
    }

    static final class Design {
        long id;
        String encodedId;
        long companyId;
        long createdById;
        long folderId;
        String name;
        String description = "";
        String format;
        JsonObject projectFormat;
        long templateId = -1;
        JsonArray pages = new JsonArray();
        boolean isPublic;
        boolean isTeamShared;
        long createdAt;
        long updatedAt;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();       // session token -> user id
    final Map<Long, Company> companies = new LinkedHashMap<>();
    final List<Membership> memberships = new ArrayList<>();
    final Map<Long, Folder> folders = new LinkedHashMap<>();
    final Map<Long, Design> designs = new LinkedHashMap<>();
    final Map<String, Long> automations = new HashMap<>();  // automation id -> the design it made
    final Map<String, Long> automationFolders = new HashMap<>();  // collection automation id -> the folder of its designs
    final Map<String, Long> automationCampaigns = new HashMap<>();  // collection automation id -> its campaign
    final Map<String, Long> automationCompanies = new HashMap<>();  // workspace automation id -> the workspace customised
    final Map<String, JsonObject> automationStates = new HashMap<>();  // workspace automation id -> its state as last told
    /** Tells those subscribed to a channel of the pending-designs socket a message (PendingDesignsSocket sets it). */
    java.util.function.BiConsumer<String, JsonObject> tell = (channel, message) -> {};
    final List<JsonObject> events = new ArrayList<>();

    /** The catalogue from the seed: campaigns (format categories), formats and templates. */
    final JsonArray campaigns;
    final JsonArray formats;
    final JsonArray templates;
    final JsonObject prices;
    /** This server's own address (ServerMain.start sets it), which the pages' previews are served at. */
    String address = "http://localhost/";
    /** Bumped whenever the catalogue a workspace sees changes; the app's versioned endpoints carry it. */
    int catalogueVersion = 1;

    private long nextId = 1000;

    /** The shared workspace that holds the catalogue; the app names it 1 or "dorderio". */
    static final long DEFAULT_COMPANY_ID = 1L;

    Store(JsonObject seed) {
        campaigns = seed.getAsJsonArray("campaigns");
        formats = new JsonArray();
        for (JsonElement c : campaigns) {
            JsonObject campaign = c.getAsJsonObject();
            for (JsonElement f : campaign.getAsJsonArray("formats")) {
                JsonObject format = f.getAsJsonObject().deepCopy();
                format.addProperty("campaign", campaign.get("id").getAsLong());
                formats.add(format);
            }
        }
        templates = seed.getAsJsonArray("templates");
        prices = seed.getAsJsonObject("prices");
        Company shared = new Company();
        shared.id = DEFAULT_COMPANY_ID;
        shared.name = seed.get("default_company_name").getAsString();
        shared.domain = "dorderio";
        shared.isPublic = true;
        shared.createdAt = now();
        companies.put(shared.id, shared);
        // The seed's accounts (resources/seed/accounts.json): e-mail and password, some deactivated.
        for (JsonElement a : loadJson("/seed/accounts.json").getAsJsonObject().getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            User u = createUser(account.get("email").getAsString(), account.get("password").getAsString(),
                    account.get("nickname").getAsString(), null);
            u.validated = true;
            u.deactivated = account.has("deactivated") && account.get("deactivated").getAsBoolean();
        }
        // The industries' workspaces (seed/assets/config/en/industries-list.json), public, at their sub_domain: the
        // parents a workspace customised from an industry is made under.
        for (JsonElement i : loadJson("/seed/assets/config/en/industries-list.json").getAsJsonArray()) {
            Company industry = new Company();
            industry.id = newId();
            industry.name = industry.domain = i.getAsJsonObject().get("sub_domain").getAsString();
            industry.isPublic = true;
            industry.createdAt = now();
            companies.put(industry.id, industry);
        }
    }

    static JsonObject loadSeed() {
        return loadJson("/seed/catalogue.json").getAsJsonObject();
    }

    private static JsonElement loadJson(String path) {
        try (InputStream in = Store.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException(path + " missing from the server's resources");
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    long newId() { return ++nextId; }

    /** A new design of member [m]'s workspace, created by [m] now (not stored yet). */
    Design newDesign(Membership m) {
        Design d = new Design();
        d.id = newId();
        d.encodedId = Passwords.token(12);
        d.companyId = m.companyId;
        d.createdById = m.userId;
        d.createdAt = d.updatedAt = now();
        return d;
    }

    // region Accounts and sessions

    User userByEmail(String email) {
        if (email == null) return null;
        String e = email.trim().toLowerCase(Locale.ROOT);
        for (User u : users.values()) if (u.email.equals(e)) return u;
        return null;
    }

    User createUser(String email, String password, String nickname, String locale) {
        User u = new User();
        u.id = newId();
        u.userId = String.valueOf(u.id);
        u.hash = Passwords.token(32);
        u.email = email.trim().toLowerCase(Locale.ROOT);
        u.passwordHash = password == null ? null : Passwords.hash(password);
        u.nickname = nickname == null || nickname.isBlank() ? u.email.substring(0, u.email.indexOf('@')) : nickname.trim();
        if (locale != null && !locale.isBlank()) u.locale = locale;
        u.emailToken = Passwords.token(24);
        u.createdAt = now();
        users.put(u.id, u);
        // Every account can use the shared catalogue workspace, as a plain member.
        addMember(DEFAULT_COMPANY_ID, u.id, false);
        // Invitations sent to this address become the new account's memberships.
        for (Membership m : memberships)
            if (m.userId == 0 && u.email.equals(m.invitedEmail)) m.userId = u.id;
        return u;
    }

    /** A new session token for [u]; the app sends it back with the user's hash. */
    String openSession(User u) {
        String token = Passwords.token(40);
        sessions.put(token, u.id);
        return token;
    }

    User userForSession(String token, String hash) {
        synchronized (this) {
            Long id = sessions.get(token);
            if (id == null) return null;
            User u = users.get(id);
            return u != null && u.hash.equals(hash) && !u.deactivated ? u : null;
        }
    }

    void closeSessions(User u) {
        sessions.values().removeIf(id -> id == u.id);
    }

    // endregion

    // region Workspaces

    Company company(String idOrDomain) {
        if (idOrDomain == null) return null;
        if (idOrDomain.equals("examplecorp")) return companies.get(DEFAULT_COMPANY_ID); // global templates
        try {
            return companies.get(Long.parseLong(idOrDomain));
        } catch (NumberFormatException e) {
            for (Company c : companies.values()) if (idOrDomain.equalsIgnoreCase(c.domain)) return c;
            return null;
        }
    }

    Membership membership(long companyId, long userId) {
        for (Membership m : memberships) if (m.companyId == companyId && m.userId == userId) return m;
        return null;
    }

    Membership addMember(long companyId, long userId, boolean admin) {
        Membership existing = membership(companyId, userId);
        if (existing != null) return existing;
        Membership m = new Membership();
        m.id = newId();
        m.companyId = companyId;
        m.userId = userId;
        m.isAdmin = admin;
        m.contactToken = Passwords.token(24);
        memberships.add(m);
        return m;
    }

    List<Membership> members(long companyId) {
        List<Membership> list = new ArrayList<>();
        for (Membership m : memberships) if (m.companyId == companyId) list.add(m);
        return list;
    }

    // endregion

    // region JSON views, in the shapes the app's parsers read

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("user_id", u.userId);
        o.addProperty("user_hash", u.hash);
        o.addProperty("email", u.email);
        o.addProperty("nickname", u.nickname);
        o.addProperty("profile_picture", u.profilePicture);
        o.addProperty("email_token", u.emailToken);
        o.addProperty("email_consent", u.emailConsent);
        o.addProperty("locale", u.locale);
        o.addProperty("validated", u.validated);
        o.addProperty("paper_measure_unit", u.paperMeasureUnit);
        o.add("details", u.details.deepCopy());
        o.add("seen_pages", u.seenPages.deepCopy());
        // Nothing is ever bought here: no trial, no plan, no expiry dates, no flavours unlocked.
        o.addProperty("is_on_trial", false);
        o.add("plans_expiration", new JsonObject());
        o.add("flavours", new JsonArray());
        o.add("roles", new JsonArray());
        o.addProperty("created_at", u.createdAt);
        return o;
    }

    /** The sign-in answer: the user plus the session's credentials. */
    JsonObject loginJson(User u, String token) {
        JsonObject o = userJson(u);
        o.addProperty("user_token", token);
        JsonObject cred = new JsonObject();
        cred.addProperty("token", token);
        cred.addProperty("hash", u.hash);
        o.add("credentials", cred);
        return o;
    }

    JsonObject companyJson(Company c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("domain", c.domain);
        o.addProperty("logo", c.logo);
        o.add("subscription_plan", null); // never paid for
        o.addProperty("has_account_manager", false);
        o.addProperty("is_public_company", c.isPublic);
        o.addProperty("is_customisation_preview", false);
        o.addProperty("customisation_started", c.customising);
        o.addProperty("is_deleted", false);
        o.addProperty("owner", c.ownerId);
        o.addProperty("member_count", members(c.id).size());
        o.addProperty("created_at", java.time.Instant.ofEpochSecond(c.createdAt).toString());
        JsonObject features = new JsonObject();
        JsonArray myDesigns = new JsonArray();
        myDesigns.add("create_from_blank");
        features.add("my_designs", myDesigns);
        o.add("features", features);
        JsonObject payment = new JsonObject();
        payment.addProperty("is_past_due", false);
        o.add("payment_notifications", payment);
        if (c.parentId != null) {
            JsonArray parents = new JsonArray();
            Company parent = companies.get(c.parentId);
            if (parent != null) parents.add(companyJson(parent));
            o.add("parent_companies", parents);
        }
        return o;
    }

    JsonObject membershipJson(Membership m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("company", m.companyId);
        o.addProperty("is_admin", m.isAdmin);
        o.addProperty("paper_measure_unit", m.paperMeasureUnit);
        JsonObject permissions = new JsonObject();
        permissions.addProperty("can_edit_brand_kit", m.isAdmin);
        permissions.addProperty("can_manage_members", m.isAdmin);
        permissions.addProperty("can_create_designs", true);
        o.add("permissions", permissions);
        JsonObject contact = new JsonObject();
        contact.addProperty("token", m.contactToken);
        o.add("contact_settings", contact);
        User u = users.get(m.userId);
        if (u != null) o.add("user", userJson(u));
        if (m.invitedEmail != null) {
            JsonArray details = new JsonArray();
            JsonObject email = new JsonObject();
            email.addProperty("type", "email");
            email.addProperty("content", m.invitedEmail);
            details.add(email);
            o.add("details", details);
            if (u == null) o.addProperty("invite_link", "/invite/" + m.contactToken);
        }
        return o;
    }

    JsonObject folderJson(Folder f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("parent", f.parentId);
        o.addProperty("design_count", designs.values().stream().filter(d -> d.folderId == f.id).count());
        return o;
    }

    JsonObject designJson(Design d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("encoded_id", d.encodedId);
        o.addProperty("name", d.name);
        o.addProperty("description", d.description);
        o.addProperty("folder", d.folderId);
        o.addProperty("format", d.format);
        o.add("project_format", d.projectFormat == null ? null : d.projectFormat.deepCopy());
        o.addProperty("template", d.templateId);
        // Each page in its format's unit, with the preview this server renders of it (DesignApi's previews/).
        JsonArray pages = d.pages.deepCopy();
        JsonElement unit = d.projectFormat != null && d.projectFormat.has("unit") && !d.projectFormat.get("unit").isJsonNull()
                ? d.projectFormat.get("unit") : new com.google.gson.JsonPrimitive("px");
        for (JsonElement p : pages) {
            JsonObject page = p.getAsJsonObject();
            if (!page.has("unit") || page.get("unit").isJsonNull()) page.add("unit", unit);
            if (!page.has("image_url") || page.get("image_url").isJsonNull())
                page.addProperty("image_url", address + "previews/" + d.encodedId + "/" + Http.str(page, "id") + "/877/page.png");
        }
        o.add("pages", pages);
        o.addProperty("created_by_id", d.createdById);
        o.addProperty("created_at", d.createdAt);
        o.addProperty("updated_at", d.updatedAt);
        o.addProperty("is_pdf", false);
        o.addProperty("is_public", d.isPublic);
        o.addProperty("is_sharable", true);
        o.addProperty("is_team_shared", d.isTeamShared);
        o.addProperty("is_being_processed", false);
        o.addProperty("is_broken", false);
        o.addProperty("has_missing_format", d.projectFormat == null);
        o.addProperty("has_missing_fonts", false);
        o.addProperty("is_animated", false);
        o.addProperty("is_printable", d.projectFormat != null && d.projectFormat.has("has_print_properties")
                && d.projectFormat.get("has_print_properties").getAsBoolean());
        JsonElement thumb = pages.size() > 0 ? pages.get(0).getAsJsonObject().get("image_url") : null;
        o.add("preview_url", thumb);
        o.addProperty("viewer_url", "designs/" + d.encodedId);
        return o;
    }

    // endregion

    // region Catalogue

    JsonObject formatById(String idOrKey) {
        for (JsonElement f : formats) {
            JsonObject o = f.getAsJsonObject();
            if (o.get("id").getAsString().equals(idOrKey) || idOrKey.equals(Http.str(o, "key"))) return o;
        }
        return null;
    }

    JsonObject campaignById(String id) {
        for (JsonElement c : campaigns)
            if (c.getAsJsonObject().get("id").getAsString().equals(id)) return c.getAsJsonObject();
        return null;
    }

    JsonObject templateById(String id) {
        for (JsonElement t : templates)
            if (t.getAsJsonObject().get("id").getAsString().equals(id)) return t.getAsJsonObject();
        return null;
    }

    // endregion
}
