package com.dorderio.server;

// Stands in for the app's backend server: support tickets (the feedback form, "send this PDF to a developer").
// A ticket is stored from what the app sends (subject, comment, sender, tags) and gets an id; notes are added to a
// stored ticket by that id.

import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;

final class SupportApi {
    private final Store store;
    private final Map<String, JsonObject> tickets = new LinkedHashMap<>();

    SupportApi(Store store) { this.store = store; }

    void register(Http.Router router) {
        router.add("POST", "inkive/createticket", this::createTicket);
        router.add("POST", "inkive/addticketnote", this::addNote);
    }

    private Response createTicket(Request r) {
        JsonObject in = r.json();
        String subject = Http.str(in, "subject");
        String comment = Http.str(in, "comment");
        String email = Http.str(in, "email");
        if (Http.isBlank(subject) || comment == null)
            throw new HttpError(400, "missing_fields", "A ticket needs a subject and a comment");
        if (Http.isBlank(email) && r.user == null)
            throw new HttpError(400, "missing_email", "A ticket needs the sender's e-mail");

        String id = String.valueOf(store.newId());
        JsonObject ticket = in.deepCopy();
        ticket.addProperty("ticket_id", id);
        ticket.addProperty("created_at", Store.now());
        if (r.user != null) ticket.addProperty("user", r.user.id);
        ticket.add("notes", new JsonArray());
        tickets.put(id, ticket);

        JsonObject out = new JsonObject();
        out.addProperty("ticket_id", id);
        return Response.ok(out);
    }

    private Response addNote(Request r) {
        JsonObject in = r.json();
        JsonObject ticket = tickets.get(Http.str(in, "ticket_id"));
        if (ticket == null) throw new HttpError(404, "no_such_ticket", "No ticket with that id");
        String note = Http.str(in, "note");
        if (Http.isBlank(note)) throw new HttpError(400, "missing_note", "The note is empty");
        ticket.getAsJsonArray("notes").add(note);
        JsonObject out = new JsonObject();
        out.addProperty("ticket_id", Http.str(ticket, "ticket_id"));
        out.addProperty("notes", ticket.getAsJsonArray("notes").size());
        return Response.ok(out);
    }
}
