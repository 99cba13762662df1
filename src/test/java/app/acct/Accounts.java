package app.acct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.dorderio.app.activity.main.LoginActivity;
import com.dorderio.app.activity.main.SettingsActivity;
import com.dorderio.presentations.R;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import com.dorderio.app.utilities.CurrentUserKt;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.shadows.ShadowDialog;

/** Test plumbing: an account made as the web sign-up makes it, the user as the stand-in holds it, the dialogs on screen. */
final class Accounts {
    static final String PASSWORD = "s3cret-pass";

    private Accounts() {}

    /** The device is online: its active network reaches the internet (Robolectric's default network claims no capability). */
    static void online() {
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** An app store is installed: it opens market:// links. */
    static void storeInstalled() {
        android.content.ComponentName store = new android.content.ComponentName("com.example.store", "com.example.store.Details");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /** A new account with an e-mail and a password (the web's sign-up); returns its e-mail. */
    static String webAccount(String prefix) {
        String email = prefix + "-" + System.nanoTime() + "@example.org";
        call("POST", "business/users", null, "{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}");
        return email;
    }

    /** The signed-in user as the stand-in holds it, read with the session the app keeps. */
    static JsonObject me() {
        String cookie = "user_token=" + CurrentUserKt.getUserToken() + "; user_hash=" + CurrentUserKt.getUserHash();
        return JsonParser.parseString(call("GET", "business/users/me", cookie, null)).getAsJsonObject();
    }

    static String call(String method, String path, String cookie, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dorderio.server.url") + path).openConnection();
            c.setRequestMethod(method);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (code >= 400) throw new AssertionError(method + " " + path + " -> " + code + " " + body);
                return body;
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The password screen as the launcher opens it for [email], with the password typed and "Sign in" tapped. */
    static LoginActivity signIn(String email) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("EMAIL", email);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.bLogin).performClick();
        return login;
    }

    /** The settings screen as the drawer's "Settings" opens it. */
    static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
    }

    /** Taps the settings entry with this key. */
    static void tap(SettingsActivity settings, String key) {
        waitFor(() -> settings.getPreferenceFragment().findPreference(key) != null);
        settings.getPreferenceFragment().findPreference(key).performClick();
    }

    /** Taps a dialog's button (DialogInterface.BUTTON_POSITIVE, ...). */
    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    /** Runs the main looper, its clock going forward as the app's delays need, until [done] holds (a minute at most: a loaded machine is slow). */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for an alert with a message, other than [previous], to show and returns it. */
    static Dialog nextDialog(Dialog previous) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing() && d.findViewById(android.R.id.message) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until [from] has started an activity of class [target] and returns its intent. */
    static Intent started(android.app.Activity from, Class<?> target) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null)
                if (i.getComponent() != null && target.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Forgets the activities started so far (Robolectric keeps one list for the whole app). */
    static void drainStarted(android.app.Activity any) {
        while (shadowOf(any).getNextStartedActivity() != null) { }
    }

    /** Whether a view on [activity]'s screen shows [text]. */
    static boolean shows(android.app.Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(android.view.View view, String text) {
        return find(view, text) != null;
    }

    /** The shown text view in [view] that shows [text], or null. */
    static TextView find(android.view.View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** A dialog's message. */
    static String text(Dialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
}
