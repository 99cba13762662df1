/*
 * Keeps quoted print orders and each user's saved addresses only in memory, priced from the seed's
 * "print" section. quote finds the design by its encoded id, or else by any page id asked for, and
 * stores a new order. update checks the product and the addresses, then copies the chosen fields
 * onto that stored order. Both answer through withOptions, which rebuilds the options and prices
 * on a deep copy each time, so the stored order never holds them. A copy costs the base price plus
 * the paper surcharge, plus the double-sided surcharge when that side is chosen. The amount is
 * that price times quantity times pages, rounded to cents: 0.50 plus 0.10 for 100 copies of 4
 * pages gives 240.0.
 */
package com.dorderio.server;

// Stands in for the app's backend server: print orders before payment - POST business/print-order (a quote for
// the design's pages and the country sent: the print product of the design's format with its options, the
// priced quantities and the shipping methods, from the seed's "print" section) and PUT business/print-order/{id}
// (the options and addresses chosen; an address must be one the user saved), and the user's saved addresses -
// POST business/address (saves the address sent, with a new id) and GET business/address (the user's addresses).
// An order is only ever quoted: paying for it is refused (RefusedApi).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.util.HashMap;
import java.util.Map;

final class PrintApi {
    private final Store store;
    private final JsonObject print;
    /** The quoted orders by id, each with the user who asked for it. */
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final Map<String, Long> owners = new HashMap<>();
    /** The saved addresses of each user, by user id. */
    private final Map<Long, JsonArray> addresses = new HashMap<>();

    PrintApi(Store store) {
        this.store = store;
        this.print = Store.loadSeed().getAsJsonObject("print");
    }

    void register(Http.Router router) {
        router.add("POST", "business/print-order", this::quote);
        router.add("PUT", "business/print-order/{id}", this::update);
        router.add("POST", "business/address", this::saveAddress);
        router.add("GET", "business/address", r -> Response.ok(addressesOf(r.requireUser().id)));
    }

    private JsonArray addressesOf(long userId) {
        return addresses.computeIfAbsent(userId, id -> new JsonArray());
    }

    private boolean savedAddress(long userId, long id) {
        for (JsonElement a : addressesOf(userId)) if (a.getAsJsonObject().get("id").getAsLong() == id) return true;
        return false;
    }

    private Response saveAddress(Request r) {
        Store.User u = r.requireUser();
        JsonObject address = r.json();
        if (Http.str(address, "line1") == null || Http.str(address, "line1").isBlank() || Http.str(address, "country_code") == null)
            throw new HttpError(422, "address_incomplete", "An address needs a first line and a country");
        address.addProperty("id", store.newId());
        addressesOf(u.id).add(address);
        return Response.ok(address);
    }

    /** The print product of a format (by its key), null when the format is not printed. */
    private JsonObject product(String formatKey) {
        JsonElement p = formatKey == null ? null : print.getAsJsonObject("products").get(formatKey);
        return p == null ? null : p.getAsJsonObject();
    }

    private Response quote(Request r) {
        Store.User u = r.requireUser();
        JsonObject body = r.json();
        JsonObject project = body.getAsJsonObject("project");
        if (project == null) throw new HttpError(400, "project_required", "A print order needs a project");
        Store.Design design = null;
        JsonArray pageIds = new JsonArray();
        String encodedId = Http.str(project, "encoded_id");
        for (Store.Design d : store.designs.values()) {
            if (encodedId != null && d.encodedId.equals(encodedId)) design = d;
            else if (encodedId == null && project.has("pages"))
                for (JsonElement page : d.pages)
                    for (JsonElement id : project.getAsJsonArray("pages"))
                        if (page.getAsJsonObject().get("id").getAsLong() == id.getAsLong()) design = d;
            if (design != null) break;
        }
        if (design == null || (design.createdById != u.id && !design.isTeamShared))
            throw new HttpError(404, "no_such_design", "No such design");
        for (JsonElement page : design.pages) {
            long id = page.getAsJsonObject().get("id").getAsLong();
            boolean asked = encodedId != null;
            if (!asked) for (JsonElement p : project.getAsJsonArray("pages")) asked |= p.getAsLong() == id;
            if (asked) pageIds.add(id);
        }
        String formatKey = design.projectFormat == null ? null : Http.str(design.projectFormat, "key");
        JsonObject product = product(formatKey);
        if (product == null) throw new HttpError(422, "not_printable", "This design's format is not printed");

        JsonObject order = new JsonObject();
        String id = String.valueOf(store.newId());
        order.addProperty("id", id);
        String country = Http.str(body, "country");
        order.addProperty("country", country == null ? "us" : country);
        order.addProperty("product_type", formatKey);
        JsonObject orderProject = new JsonObject();
        orderProject.addProperty("encoded_id", design.encodedId);
        orderProject.add("pages", pageIds);
        orderProject.addProperty("is_parsed_pdf", false);
        order.add("project", orderProject);
        JsonObject quote = new JsonObject();
        quote.addProperty("title", Http.str(product, "title"));
        quote.addProperty("currency", Http.str(print, "currency"));
        order.add("quote", quote);
        orders.put(id, order);
        owners.put(id, u.id);
        return Response.ok(withOptions(order));
    }

    private Response update(Request r) {
        Store.User u = r.requireUser();
        JsonObject order = orders.get(r.param(0));
        if (order == null || owners.get(r.param(0)) != u.id) throw new HttpError(404, "no_such_order", "No such print order");
        JsonObject body = r.json();
        String productType = Http.str(body, "product_type");
        if (productType != null && product(productType) == null)
            throw new HttpError(422, "no_such_product", "No such print product: " + productType);
        for (String field : new String[]{"recipient_address", "billing_address"})
            if (body.has(field) && !body.get(field).isJsonNull() && !savedAddress(u.id, body.get(field).getAsLong()))
                throw new HttpError(422, "no_such_address", "No such saved address: " + body.get(field));
        for (String field : new String[]{"product_type", "sub_product_type", "coating_type", "color_type", "size",
                "paper_format", "paper_type", "side_type", "quantity", "recipient_address", "billing_address", "file", "country"})
            if (body.has(field)) order.add(field, body.get(field));
        return Response.ok(withOptions(order));
    }

    /** The order with the options of its product and the prices of each choice (product_options). */
    private JsonObject withOptions(JsonObject order) {
        JsonObject out = order.deepCopy();
        JsonObject product = product(Http.str(order, "product_type"));
        int pages = order.getAsJsonObject("project").getAsJsonArray("pages").size();
        JsonObject options = new JsonObject();
        JsonArray productTypes = new JsonArray();
        for (String key : print.getAsJsonObject("products").keySet()) productTypes.add(key);
        options.add("product_types", productTypes);
        JsonArray coatings = new JsonArray();
        JsonObject paperTypes = product.getAsJsonObject("paper_types");
        for (String coating : paperTypes.keySet()) coatings.add(coating);
        options.add("coating_types", coatings);
        options.add("paper_types", paperTypes.deepCopy());
        options.add("paper_formats", product.get("paper_formats").deepCopy());
        options.add("side_types", product.get("side_types").deepCopy());
        JsonArray shipments = new JsonArray();
        int n = 0;
        for (JsonElement s : print.getAsJsonArray("shipments")) {
            JsonObject shipment = s.getAsJsonObject().deepCopy();
            shipment.addProperty("promise_uid", Http.str(order, "id") + "-" + (++n));
            shipments.add(shipment);
        }
        options.add("shipments", shipments);
        out.add("options", options);

        // One price a copy for each paper and quantity, the paper's surcharge added, and the double-sided one
        // on double-sided choices; the amount is for every page of the order in that many copies.
        JsonArray prices = new JsonArray();
        JsonObject surcharges = print.getAsJsonObject("paper_surcharge");
        String side = Http.str(order, "side_type");
        double sideSurcharge = "double-sided".equals(side) ? print.get("double_sided_surcharge").getAsDouble() : 0.0;
        for (String coating : paperTypes.keySet())
            for (JsonElement paper : paperTypes.getAsJsonArray(coating))
                for (Map.Entry<String, JsonElement> q : product.getAsJsonObject("price_per_copy").entrySet()) {
                    int quantity = Integer.parseInt(q.getKey());
                    String paperType = paper.getAsString();
                    double perCopy = q.getValue().getAsDouble() + sideSurcharge
                            + (surcharges.has(paperType) ? surcharges.get(paperType).getAsDouble() : 0.0);
                    JsonObject price = new JsonObject();
                    price.addProperty("product_uid", Http.str(order, "product_type") + "_" + coating + "_" + paperType);
                    price.addProperty("product_type", Http.str(order, "product_type"));
                    price.addProperty("coating_type", coating);
                    price.addProperty("paper_type", paperType);
                    price.addProperty("quantity", quantity);
                    price.addProperty("price", Math.round(perCopy * 100) / 100.0);
                    price.addProperty("amount", Math.round(perCopy * quantity * pages * 100) / 100.0);
                    price.addProperty("currency", Http.str(print, "currency"));
                    prices.add(price);
                }
        out.add("product_options", prices);
        return out;
    }
}
