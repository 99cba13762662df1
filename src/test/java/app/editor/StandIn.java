package app.editor;

import com.dorderio.app.utilities.ActiveCompanyKt;
import com.dorderio.app.utilities.CurrentUserKt;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/** Requests to the backend stand-in with the signed-in user's session, for what the tests set up or read back. */
public final class StandIn {

    private StandIn() {}

    /** Creates a one-page design of the seed's Instagram post format in the user's workspace; returns its JSON. */
    public static JSONObject createDesign(String name) throws Exception {
        return createDesign(name, 101);
    }

    /** Creates a one-page design of the seed's format [format] (201: a flyer, a print format); returns its JSON. */
    public static JSONObject createDesign(String name, int format) throws Exception {
        return call("POST", "brand/companies/" + ActiveCompanyKt.userCompanyId() + "/designs",
                new JSONObject().put("format", format).put("name", name).toString());
    }

    /** Creates a design from the seed's template [template] (its format and pages); returns its JSON. */
    public static JSONObject createDesignFromTemplate(String name, long template) throws Exception {
        return call("POST", "brand/companies/" + ActiveCompanyKt.userCompanyId() + "/designs",
                new JSONObject().put("template", String.valueOf(template)).put("name", name).toString());
    }

    /** The design [id] as the stand-in stores it. */
    public static JSONObject design(String id) throws Exception {
        return call("GET", "brand/companies/" + ActiveCompanyKt.userCompanyId() + "/designs/" + id, null);
    }

    private static JSONObject call(String method, String path, String body) throws IOException, org.json.JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dorderio.server.url") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", "user_token=" + CurrentUserKt.getUserToken() + "; user_hash=" + CurrentUserKt.getUserHash());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() >= 300) throw new IOException(method + " " + path + " -> " + c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
