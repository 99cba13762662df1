package app.brand;

import android.content.SharedPreferences;
import com.dorderio.core.base.PreferencesKt;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the stand-in holds for the signed-in user, read through its API with the session the app keeps. */
final class Stored {

    private Stored() {}

    static String get(String endpoint) {
        return call("GET", endpoint, null);
    }

    /** Sends [json] as the user would through another device (or the web): the answer's body. */
    static String post(String endpoint, String json) {
        return call("POST", endpoint, json).substring(4);
    }

    /** Changes what [endpoint] holds as the user would through the web: the answer's body. */
    static String put(String endpoint, String json) {
        return call("PUT", endpoint, json).substring(4);
    }

    private static String call(String method, String endpoint, String json) {
        SharedPreferences prefs = PreferencesKt.prefs(null);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dorderio.server.url") + endpoint).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Cookie", "user_token=" + prefs.getString("user_token", "") + "; user_hash=" + prefs.getString("user_hash", ""));
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
