package com.dorderio.server;

// Stands in for the app's backend server: payments, billing, licences and print orders. Nothing is ever sold or
// unlocked here: the price list is read from the seed, the payment profile does not exist and the user's
// purchases are none (unpaid), and every
// payment, purchase, licence, discount or print order is refused (PrintApi only quotes print orders).

import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;

final class RefusedApi {
    private final Store store;

    RefusedApi(Store store) { this.store = store; }

    void register(Http.Router router) {
        router.add("GET", "payment/prices/products", r -> Response.ok(prices()));
        router.add("GET", "payment/profiles/me", r -> {
            r.requireUser();
            throw new HttpError(404, "no_payment_profile", "No payment profile: nothing was bought");
        });
        // The user's purchases (templates bought ...): nothing is ever sold here, so there are none.
        router.add("GET", "affiliation/expense", r -> {
            r.requireUser();
            return Response.ok(new com.google.gson.JsonArray());
        });
        // The user's credit balance: no credit is ever sold here, so none is available (but what a test gave).
        router.add("GET", "affiliation/funding", r -> {
            Store.User user = r.requireUser();
            com.google.gson.JsonObject funds = new com.google.gson.JsonObject();
            funds.addProperty("available_funds", user.credits);
            return Response.ok(funds);
        });
        for (String method : new String[]{"GET", "POST", "PUT", "PATCH", "DELETE"}) {
            router.add(method, "payment/.*", RefusedApi::refuse);
            router.add(method, "business/print-order.*", RefusedApi::refuse);
            router.add(method, "affiliation/.*", RefusedApi::refuse);
            router.add(method, "business/licen[cs]es?.*", RefusedApi::refuse);
        }
    }

    private static Response refuse(Request r) {
        throw new HttpError(402, "payment_refused", "Payments, licences and orders are refused by this server");
    }

    /** The seed's price list by product: {id: {currency: price}}, the currency's code in lower case. */
    private com.google.gson.JsonObject prices() {
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        String currency = store.prices.get("currency").getAsString().toLowerCase(java.util.Locale.ROOT);
        for (com.google.gson.JsonElement e : store.prices.getAsJsonArray("products")) {
            com.google.gson.JsonObject price = new com.google.gson.JsonObject();
            price.add(currency, e.getAsJsonObject().get("price"));
            out.add(e.getAsJsonObject().get("id").getAsString(), price);
        }
        return out;
    }
}
