package com.dorderio.server;

// Stands in for the app's backend server (the app's ServerConfig points at it through -Ddorderio.server.url or
// DORDERIO_SERVER_URL): listens on localhost, on the port given as the first argument, else DORDERIO_SERVER_PORT,
// else 8765, and answers the endpoints of AccountApi, WorkspaceApi, ContentApi, DesignApi, BrandKitApi, ScheduleApi,
// CommunityApi, AutomationApi, PrintApi, ExportApi, ConvertApi, PdfServerApi, RefusedApi, SupportApi, MarketplaceApi, ElementsApi and BatchApi from its in-memory Store,
// and, at googleapis/, Google's font list (GoogleFontsApi, where the app's -Ddorderio.googleapis.url points), at geocoder/,
// HERE's address suggestions (GeocoderApi, where -Ddorderio.geocoder.url points);
// the pending-designs socket the app opens here is served by PendingDesignsSocket.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class ServerMain {
    private ServerMain() {}

    static String stripBase(String path) {
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }

    /** Builds the routes over a fresh store holding the seed. */
    static Http.Router createRouter() {
        Store store = new Store(Store.loadSeed());
        Http.Router router = new Http.Router(store);
        WorkspaceApi workspaces = new WorkspaceApi(store);
        new AccountApi(store).register(router);
        new PrintApi(store).register(router);
        new ExportApi(store).register(router);
        ConvertApi convert = new ConvertApi(store);
        convert.register(router);
        new PdfServerApi(store, convert, router).register();
        new RefusedApi(store).register(router);
        new SupportApi(store).register(router);
        workspaces.register(router);
        new ContentApi(store, workspaces).register(router);
        new DesignApi(store, workspaces).register(router);
        new BrandKitApi(store, workspaces).register(router);
        new ScheduleApi(store).register(router);
        new CommunityApi(store).register(router);
        new AutomationApi(store, workspaces).register(router);
        new MarketplaceApi().register(router);
        new ElementsApi().register(router);
        new GoogleFontsApi().register(router);
        new GeocoderApi().register(router);
        new BatchApi(router).register();
        return router;
    }

    /** The store of the last server started in this JVM (the tests' one). */
    private static Store started;

    /**
     * Gives the user of [email] [credits] on the last server started here: a test's own call for what the paid path
     * needs (the server itself never sells any); false when there is no such user.
     */
    public static boolean giveCredits(String email, int credits) {
        Store.User user = started == null ? null : started.userByEmail(email);
        if (user == null) return false;
        user.credits += credits;
        return true;
    }

    public static HttpServer start(int port) throws IOException {
        Http.Router router = createRouter();
        started = router.store;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        router.store.address = "http://localhost:" + server.getAddress().getPort() + "/";
        PendingDesignsSocket socket = new PendingDesignsSocket(router.store);
        server.createContext("/", exchange -> serve(router, exchange, socket));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        return server;
    }

    private static void serve(Http.Router router, HttpExchange exchange, PendingDesignsSocket socket) throws IOException {
        try (exchange) {
            // The app opens its pending-designs socket at this address: sent on to where that socket is served.
            if ("websocket".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Upgrade"))) {
                exchange.getResponseHeaders().set("Location", "http://localhost:" + socket.port() + "/");
                exchange.sendResponseHeaders(307, -1);
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
                headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join("; ", h.getValue()));
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            String target = exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            Http.Request request = new Http.Request(exchange.getRequestMethod(), stripBase(target), headers, body);
            request.raw = raw;
            Http.Response response = router.dispatch(request);
            System.out.println("server: " + request.method + " /" + request.path + " -> " + response.status);
            if (response.body == null || "HEAD".equals(request.method)) {
                exchange.sendResponseHeaders(response.status, -1);
                return;
            }
            byte[] bytes = response.bytes != null ? response.bytes : response.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(response.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getenv("DORDERIO_SERVER_PORT");
        int p = port == null || port.isBlank() ? 8765 : Integer.parseInt(port.trim());
        HttpServer server = start(p);
        System.out.println("server: listening on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
