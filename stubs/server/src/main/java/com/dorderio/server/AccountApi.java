package com.dorderio.server;

// Stands in for the app's backend server: accounts - sign-up (POST business/users, or a sign-in with language and
// country for an unknown e-mail), sign-in (POST business/users/login, also ?reactivate_account=true), the user (GET/PATCH/DELETE business/users/me) and the
// e-mail check link (GET business/users/validate?token=...), the password reset request, the cancelling of a
// user's subscriptions before the account is deactivated or deleted (none: nothing is sold here), and the user's
// in-app notifications inbox (app/notification/, inkive/notifedviewed, inkive/checknotifications), and the web pages
// the app opens in its web screen: the terms of service and privacy policy (legal/...), plain pages with their titles,
// and the account's e-mail preferences (email-preferences/{email_token}/{e-mail}): its e-mail and its consent, which
// the page's form changes.
// Sign-in with a Google or Facebook token is refused: this server has no way to check such a token with them.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.util.regex.Pattern;

final class AccountApi {
    private final Store store;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    AccountApi(Store store) { this.store = store; }

    void register(Http.Router router) {
        router.add("POST", "business/users", this::signUp);
        router.add("POST", "business/users/login", this::signIn);
        router.add("GET", "business/users/me", r -> Response.ok(store.userJson(r.requireUser())));
        router.add("PATCH", "business/users/me", this::update);
        router.add("PUT", "business/users/me", this::update);
        router.add("DELETE", "business/users/me", this::delete);
        router.add("GET", "business/users/validate", this::validate);
        router.add("POST", "business/users/reset-password", this::resetPassword);
        // Cancelling every subscription of the user before the account goes: nothing is ever bought here, so there
        // is nothing to cancel (the app takes an empty 204 as "nothing left to cancel").
        router.add("DELETE", "payment/profiles/me", r -> {
            r.requireUser();
            return Response.noContent();
        });
        router.add("GET", "app/notification/?", this::notifications);
        router.add("POST", "inkive/notifedviewed", this::notificationsViewed);
        router.add("GET", "inkive/checknotifications", this::unreadNotifications);
        router.add("GET", "legal/terms-of-service/?", r -> page("Terms of Service", ""));
        router.add("GET", "legal/privacy-policy/?", r -> page("Privacy Policy", ""));
        router.add("GET", "email-preferences/{token}/{email}", this::emailPreferences);
        router.add("POST", "email-preferences/{token}/{email}", this::emailPreferences);
    }

    private static Response page(String title, String body) {
        return new Response(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>", "text/html; charset=utf-8");
    }

    /** The e-mail preferences of the account of this e-mail token and e-mail; its form's post sets the consent. */
    private Response emailPreferences(Request r) {
        Store.User u = store.userByEmail(r.param(1));
        if (u == null || !r.param(0).equals(u.emailToken))
            throw new HttpError(404, "unknown_token", "No account has these e-mail preferences");
        if (r.method.equals("POST")) u.emailConsent = "on".equals(Http.str(r.json(), "email_consent"));
        String email = u.email.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return page("E-mail preferences", "<p>" + email + "</p><form method=\"post\"><label><input type=\"checkbox\" name=\"email_consent\""
                + (u.emailConsent ? " checked" : "") + "> Dorderio can contact me via e-mail</label> <button type=\"submit\">Save</button></form>");
    }

    /** A reset link for a known e-mail (its token stored; no mail leaves this machine), else "no such account". */
    private Response resetPassword(Request r) {
        Store.User u = store.userByEmail(Http.str(r.json(), "email"));
        JsonObject o = new JsonObject();
        if (u == null) {
            o.addProperty("type", "error");
            o.addProperty("message", "No account with this e-mail");
            return Response.json(404, o);
        }
        u.resetToken = Passwords.token(24);
        o.addProperty("type", "success");
        return Response.ok(o);
    }

    /** The user's in-app notifications: the new ones, and those already viewed. */
    private Response notifications(Request r) {
        Store.User u = r.requireUser();
        JsonArray fresh = new JsonArray(), viewed = new JsonArray();
        for (JsonElement n : u.notifications)
            (n.getAsJsonObject().get("is_new").getAsBoolean() ? fresh : viewed).add(n.deepCopy());
        JsonObject o = new JsonObject();
        o.add("notifications", fresh);
        o.add("followers_activity", new JsonArray());
        o.add("already_viewed", viewed);
        return Response.ok(o);
    }

    /** How many of the user's notifications are new (the app's badge). */
    private Response unreadNotifications(Request r) {
        Store.User u = r.requireUser();
        int unread = 0;
        for (JsonElement n : u.notifications) if (n.getAsJsonObject().get("is_new").getAsBoolean()) unread++;
        JsonObject o = new JsonObject();
        o.addProperty("unread_notifications", unread);
        return Response.ok(o);
    }

    /** The user has seen this many of the new notifications, the oldest first. */
    private Response notificationsViewed(Request r) {
        Store.User u = r.requireUser();
        int howMany;
        try {
            howMany = Integer.parseInt(String.valueOf(Http.str(r.json(), "notification_howmany")).trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad_count", "notification_howmany must be a number");
        }
        for (JsonElement n : u.notifications) {
            if (howMany <= 0) break;
            JsonObject o = n.getAsJsonObject();
            if (o.get("is_new").getAsBoolean()) {
                o.addProperty("is_new", false);
                howMany--;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return Response.ok(o);
    }

    /** A sign-in or sign-up that carries a provider's token (auth_type/flow google or facebook, or a bare token). */
    private static void refuseSocial(JsonObject body) {
        String type = Http.str(body, "auth_type");
        if (type == null || type.isBlank()) type = Http.str(body, "flow");
        if (type != null && type.equalsIgnoreCase("email")) type = null;
        if ((type == null || type.isBlank()) && Http.str(body, "password") == null
                && (Http.str(body, "auth_token") != null || Http.str(body, "id_token") != null))
            type = "a provider token";
        if (type != null && !type.isBlank())
            throw new HttpError(401, "auth_provider_unavailable",
                    "Sign-in with " + type + " is not available on this server; use e-mail and password");
    }

    private static String email(JsonObject body) {
        String email = Http.str(body, "email");
        if (email == null || !EMAIL.matcher(email.trim()).matches())
            throw new HttpError(400, "invalid_email", "Not a valid email");
        return email.trim();
    }

    private Response signUp(Request r) {
        JsonObject body = r.json();
        refuseSocial(body);
        String email = email(body);
        String password = Http.str(body, "password");
        if (password == null || password.isEmpty())
            throw new HttpError(400, "password_required", "A password is needed");
        if (store.userByEmail(email) != null)
            throw new HttpError(409, "email_exists", "An account with this e-mail exists");
        String nickname = Http.str(body, "nickname");
        if (nickname == null) {
            String first = Http.str(body, "first_name"), last = Http.str(body, "last_name");
            nickname = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        }
        Store.User u = store.createUser(email, password, nickname, locale(r, body));
        u.emailConsent = "true".equals(Http.str(body, "email_consent"));
        return Response.json(201, store.loginJson(u, store.openSession(u)));
    }

    private Response signIn(Request r) {
        JsonObject body = r.json();
        refuseSocial(body);
        String email = email(body);
        Store.User u = store.userByEmail(email);
        // The app's sign-up is this sign-in carrying the registration details (language and country): it
        // creates the account, with the password if one is given.
        if (u == null && Http.str(body, "language_code") != null && Http.str(body, "country_code") != null) {
            String first = Http.str(body, "first_name"), last = Http.str(body, "last_name");
            String nickname = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
            u = store.createUser(email, Http.str(body, "password"), nickname, locale(r, body));
            u.emailConsent = "true".equals(Http.str(body, "email_consent"));
            return Response.ok(store.loginJson(u, store.openSession(u)));
        }
        if (u == null)
            throw new HttpError(404, "user_does_not_exist", "No account with this e-mail");
        if (u.passwordHash == null || !Passwords.matches(Http.str(body, "password"), u.passwordHash))
            throw new HttpError(401, "wrong_password", "The e-mail or password is wrong");
        boolean reactivated = u.deactivated;
        if (u.deactivated) {
            if (!"true".equals(r.query("reactivate_account")))
                throw new HttpError(423, "account_deactivated", "The account is deactivated");
            u.deactivated = false;
        }
        // The account keeps the language it signed up with: a sign-in carries none (the app's "locale" cookie is the
        // device's locale, not one of the app's language codes).
        // The app takes 202 as the answer to a reactivation, 200 to a plain sign-in.
        return Response.json(reactivated ? 202 : 200, store.loginJson(u, store.openSession(u)));
    }

    /** The locale from the body, else the app's "locale" cookie. */
    private static String locale(Request r, JsonObject body) {
        String l = Http.str(body, "locale");
        if (l == null) l = Http.str(body, "language_code");
        if (l == null) l = r.cookie("locale");
        return l == null || l.isBlank() ? null : l;
    }

    private Response update(Request r) {
        Store.User u = r.requireUser();
        JsonObject body = r.json();
        String email = Http.str(body, "email");
        if (email != null && !email.equalsIgnoreCase(u.email)) {
            email = email(body);
            if (store.userByEmail(email) != null)
                throw new HttpError(409, "email_exists", "An account with this e-mail exists");
            u.email = email.toLowerCase(java.util.Locale.ROOT);
            u.validated = false;
            u.emailToken = Passwords.token(24);
        }
        String password = Http.str(body, "password");
        if (password != null) {
            if (password.isEmpty()) throw new HttpError(400, "password_required", "A password is needed");
            if (u.passwordHash != null && !Passwords.matches(Http.str(body, "old_password"), u.passwordHash))
                throw new HttpError(401, "wrong_password", "The current password is wrong");
            u.passwordHash = Passwords.hash(password);
        }
        String nickname = Http.str(body, "nickname");
        if (nickname != null) u.nickname = nickname.trim();
        String picture = Http.str(body, "profile_picture");
        if (picture != null) u.profilePicture = picture;
        String consent = Http.str(body, "email_consent");
        if (consent != null) u.emailConsent = "true".equals(consent);
        String unit = Http.str(body, "paper_measure_unit");
        if (unit != null) u.paperMeasureUnit = unit;
        JsonElement details = body.get("details");
        if (details != null && details.isJsonArray()) u.details = details.getAsJsonArray();
        JsonElement seen = body.get("seen_pages");
        if (seen != null && seen.isJsonArray()) {
            JsonArray merged = u.seenPages;
            for (JsonElement p : seen.getAsJsonArray()) if (!merged.contains(p)) merged.add(p);
        }
        return Response.ok(store.userJson(u));
    }

    /** Deactivates the account (it can be reactivated at sign-in); with ?hard=true removes it and its data. */
    private Response delete(Request r) {
        Store.User u = r.requireUser();
        store.closeSessions(u);
        if ("true".equals(r.query("hard"))) {
            store.users.remove(u.id);
            store.memberships.removeIf(m -> m.userId == u.id);
            store.designs.values().removeIf(d -> d.createdById == u.id);
        } else {
            u.deactivated = true;
        }
        return Response.noContent();
    }

    private Response validate(Request r) {
        String token = r.query("token");
        for (Store.User u : store.users.values()) {
            if (token != null && token.equals(u.emailToken)) {
                u.validated = true;
                return Response.ok(store.userJson(u));
            }
        }
        throw new HttpError(404, "unknown_token", "No account waits for this link");
    }
}
