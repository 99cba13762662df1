package com.dorderio.server;

// Stands in for HERE's autocomplete geocoder (the app's geocoder host, -Ddorderio.geocoder.url, points at geocoder/
// here): suggest.json gives the addresses of its seed (seed/addresses.json) whose label holds every word of the query
// at a word start, at most maxresults (5 if not given) of them, as HERE gives them:
// {"suggestions": [{"label", "language", "countryCode", "locationId", "address": {...}, "matchLevel"}]}. The apiKey is
// not checked; prox and language change nothing (the seed is in one language, and every match is given).

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.util.Arrays;
import java.util.Locale;

final class GeocoderApi {
    private final JsonArray addresses;

    GeocoderApi() {
        String seed = ContentApi.resource("/seed/addresses.json");
        if (seed == null) throw new IllegalStateException("seed/addresses.json missing from the server's resources");
        addresses = JsonParser.parseString(seed).getAsJsonArray();
    }

    void register(Http.Router router) {
        router.add("GET", "geocoder/suggest\\.json", this::suggest);
    }

    private Response suggest(Request r) {
        String query = r.query("query");
        if (Http.isBlank(query)) throw new HttpError(400, "bad_request", "query is missing");
        String[] words = words(query);
        int max = r.queryInt("maxresults", 5);
        JsonArray suggestions = new JsonArray();
        for (int i = 0; i < addresses.size() && suggestions.size() < max; i++) {
            JsonObject address = addresses.get(i).getAsJsonObject();
            // HERE's label: country, state, city, then street and house number.
            String label = String.join(", ", Http.str(address, "country"), Http.str(address, "state"), Http.str(address, "city"),
                    Http.str(address, "street") + " " + Http.str(address, "houseNumber"));
            String[] labelWords = words(label + " " + Http.str(address, "postalCode"));
            if (!Arrays.stream(words).allMatch(w -> Arrays.stream(labelWords).anyMatch(l -> l.startsWith(w)))) continue;
            JsonObject suggestion = new JsonObject();
            suggestion.addProperty("label", label);
            suggestion.addProperty("language", "en");
            suggestion.addProperty("countryCode", Http.str(address, "country"));
            suggestion.addProperty("locationId", "seed-" + i);
            suggestion.add("address", address);
            suggestion.addProperty("matchLevel", "houseNumber");
            suggestions.add(suggestion);
        }
        JsonObject answer = new JsonObject();
        answer.add("suggestions", suggestions);
        return Response.ok(answer);
    }

    /** The words of a text in lower case (letters and digits). */
    private static String[] words(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toArray(String[]::new);
    }
}
