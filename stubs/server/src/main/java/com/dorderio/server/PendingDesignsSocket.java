package com.dorderio.server;

// Stands in for the app's pending-designs socket service (a websocket on localhost; the server's address sends the
// app's socket there): the app subscribes with {"channel": "content_automation_<id>", "credentials": {token, hash}}
// and is told {"channel", "message"} the state of that automation of the signed-in user: done, with the design it
// made (its "project_id") and the template it was made from. A collection's automation is told on its campaign
// channel "webrand_campaign_<id>": done, with the folder of its designs; a workspace's customisation on its own
// channel: its state (designs done of total, then done) with the workspace ("company_id"), told again to the
// channel's subscribers each time it changes.

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

final class PendingDesignsSocket {
    private static final String CHANNEL = "content_automation_";
    private static final String CAMPAIGN_CHANNEL = "webrand_campaign_";
    private final Store store;
    private final ServerSocket server;
    /** The connections subscribed to each channel (guarded by the store). */
    private final java.util.Map<String, java.util.List<OutputStream>> subscribers = new java.util.HashMap<>();

    PendingDesignsSocket(Store store) throws IOException {
        this.store = store;
        store.tell = this::tell;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                }
            } catch (IOException e) {
                // the socket closed: nothing more to accept
            }
        });
    }

    int port() { return server.getLocalPort(); }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "pending-designs-socket");
        t.setDaemon(true);
        t.start();
    }

    /** The websocket handshake, then the client's frames (masked) until it closes. */
    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String key = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
                if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) return;
                long length = b1 & 0x7f;
                int lengthBytes = length == 126 ? 2 : length == 127 ? 8 : 0;
                if (lengthBytes > 0) length = 0;
                for (int i = 0; i < lengthBytes; i++) length = (length << 8) | in.read();
                byte[] mask = in.readNBytes(4);
                byte[] data = in.readNBytes((int) length);
                for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                int opcode = b0 & 0x0f;
                if (opcode == 8) { // close: answered, then done
                    send(out, 8, data);
                    return;
                }
                if (opcode == 9) send(out, 10, data); // ping: pong
                if (opcode == 1) {
                    String answer = answer(new String(data, StandardCharsets.UTF_8), out);
                    if (answer != null) send(out, 1, answer.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // the app went away
        }
    }

    /** Tells the channel's subscribers [message] (called with the store held). */
    private void tell(String channel, JsonObject message) {
        JsonObject o = new JsonObject();
        o.addProperty("channel", channel);
        o.add("message", message);
        byte[] data = o.toString().getBytes(StandardCharsets.UTF_8);
        subscribers.getOrDefault(channel, new java.util.ArrayList<>()).removeIf(out -> {
            try {
                send(out, 1, data);
                return false;
            } catch (IOException e) {
                return true; // the app went away: its socket is closed
            }
        });
    }

    /**
     * The state of the automation a subscription names, when it is the subscribing user's; else nothing. A workspace's
     * customisation keeps [out] subscribed to its channel.
     */
    private String answer(String subscription, OutputStream out) {
        JsonObject sub = JsonParser.parseString(subscription).getAsJsonObject();
        String channel = Http.str(sub, "channel");
        JsonObject cred = sub.has("credentials") ? sub.getAsJsonObject("credentials") : new JsonObject();
        if (channel == null) return null;
        synchronized (store) {
            Store.User user = store.userForSession(Http.str(cred, "token"), Http.str(cred, "hash"));
            if (channel.startsWith(CAMPAIGN_CHANNEL)) { // a collection's automation: its designs are in the folder
                String id = channel.substring(CAMPAIGN_CHANNEL.length());
                Long folderId = store.automationFolders.get(id);
                Store.Folder f = folderId == null ? null : store.folders.get(folderId);
                if (f == null || user == null || f.createdById != user.id) return null;
                JsonObject message = new JsonObject();
                message.addProperty("id", id);
                message.addProperty("status", "done");
                message.addProperty("folder_id", f.id);
                Long campaign = store.automationCampaigns.get(id);
                if (campaign != null) message.addProperty("campaign_id", campaign);
                JsonObject o = new JsonObject();
                o.addProperty("channel", channel);
                o.add("message", message);
                return o.toString();
            }
            if (!channel.startsWith(CHANNEL)) return null;
            Long companyId = store.automationCompanies.get(channel.substring(CHANNEL.length()));
            if (companyId != null) { // a workspace's customisation: its state, the workspace it fills
                if (user == null || store.membership(companyId, user.id) == null) return null;
                java.util.List<OutputStream> list = subscribers.computeIfAbsent(channel, c -> new java.util.ArrayList<>());
                if (!list.contains(out)) list.add(out);
                JsonObject o = new JsonObject();
                o.addProperty("channel", channel);
                o.add("message", store.automationStates.get(channel.substring(CHANNEL.length())));
                return o.toString();
            }
            Long designId = store.automations.get(channel.substring(CHANNEL.length()));
            Store.Design d = designId == null ? null : store.designs.get(designId);
            if (user == null || d == null || d.createdById != user.id) return null;
            JsonObject message = new JsonObject();
            message.addProperty("id", channel.substring(CHANNEL.length()));
            message.addProperty("status", "done");
            message.addProperty("template_id", d.templateId);
            message.addProperty("project_id", d.encodedId);
            JsonObject o = new JsonObject();
            o.addProperty("channel", channel);
            o.add("message", message);
            return o.toString();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static synchronized void send(OutputStream out, int opcode, byte[] data) throws IOException {
        out.write(0x80 | opcode);
        if (data.length < 126) out.write(data.length);
        else {
            out.write(126);
            out.write(data.length >> 8);
            out.write(data.length & 0xff);
        }
        out.write(data);
        out.flush();
    }
}
