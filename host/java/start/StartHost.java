package start;

// The start host (not a test; run by ./start or `mvn -Pstart`): boots the app under Robolectric as Android starts
// it - the Application named in the manifest, then the launcher activity its launcher intent resolves to - prints
// the activity showing and its visible texts and writes a picture of the screen (NATIVE graphics), then takes the
// steps given (-Dstart.steps, one a line, else stdin), each followed by the same print and picture:
//   click <id-name|text>      type <id-name|hint> <text>      back
//   link <uri>                share <text>                    push <json data payload>
//   wait <ms>                 show                            # comment
// Activities the app starts are followed (the next started activity is built and shown).

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StartRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final File out = new File(System.getProperty("start.out", "start-out"));
    private final long settleMillis = Long.getLong("start.settle", 2000L);
    private Application app;
    private int shot;
    private int toasts;

    @Test
    public void session() throws IOException {
        app = RuntimeEnvironment.getApplication();
        out.mkdirs();
        System.out.println("start: application " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        System.out.println("start: server " + System.getProperty("dorderio.server.url", "(dorderio.server.url not set)"));
        online();
        settle(settleMillis);

        String launcher = System.getProperty("start.activity", "").trim();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        if (launcher.isEmpty()) {
            ResolveInfo info = resolve(launch);
            if (info == null) throw new IllegalStateException("no launcher activity in the manifest");
            launcher = info.activityInfo.name;
        }
        launch.setClassName(app.getPackageName(), launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("start: launcher " + launcher);
        open(launch);
        report("launch");

        BufferedReader steps = steps();
        boolean prompt = System.getProperty("start.steps") == null && System.console() != null;
        for (String line; ; ) {
            if (prompt) System.out.print("step> ");
            line = steps.readLine();
            if (line == null) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                step(line);
            } catch (RuntimeException e) {
                System.out.println("start: step failed: " + e);
                e.printStackTrace(System.out);
            }
            settle(settleMillis);
            follow();
            report(line);
        }
        while (!stack.isEmpty()) {
            try {
                stack.pop().pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("start: closing an activity failed: " + e);
            }
        }
        System.out.println("start: done; pictures in " + out.getAbsolutePath());
    }

    /** The device is online: its active network reaches the internet (Robolectric's default network claims no capability). */
    private void online() {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static BufferedReader steps() {
        String given = System.getProperty("start.steps");
        if (given != null) return new BufferedReader(new java.io.StringReader(given));
        return new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }

    // region Steps

    private void step(String line) {
        String[] parts = line.split("\\s+", 2);
        String verb = parts[0].toLowerCase();
        String arg = parts.length > 1 ? parts[1] : "";
        switch (verb) {
            case "click": {
                View v = find(arg);
                if (v == null) throw new IllegalArgumentException("no view with id or text '" + arg + "'");
                View target = v;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                System.out.println("start: click " + describe(target));
                target.performClick();
                break;
            }
            case "type": {
                String[] a = arg.split("\\s+", 2);
                View v = find(a[0]);
                if (!(v instanceof EditText)) throw new IllegalArgumentException("no text field '" + a[0] + "'");
                v.requestFocus();
                ((EditText) v).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "back":
                current().onBackPressed();
                break;
            case "link":
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE));
                break;
            case "share":
                open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg));
                break;
            case "push":
                push(arg);
                break;
            case "wait":
                settle(arg.isEmpty() ? settleMillis : Long.parseLong(arg));
                break;
            case "show":
                break;
            default:
                throw new IllegalArgumentException("unknown step '" + verb + "' (click, type, back, link, share, push, wait, show)");
        }
    }

    /** Delivers a data payload to the app's push service (the one filtering com.google.firebase.MESSAGING_EVENT). */
    @SuppressWarnings("unchecked")
    private void push(String json) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        if (services.isEmpty()) throw new IllegalStateException("no push service in the manifest");
        String name = services.get(0).serviceInfo.name;
        try {
            Bundle data = new Bundle();
            JSONObject payload = new JSONObject(json);
            for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.putString(key, String.valueOf(payload.get(key)));
            }
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            Service service = Robolectric.buildService(cls).create().get();
            Object message = Class.forName("com.google.firebase.messaging.RemoteMessage").getConstructor(Bundle.class).newInstance(data);
            System.out.println("start: push to " + name + ": " + data.keySet());
            cls.getMethod("onMessageReceived", message.getClass()).invoke(service, message);
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            throw new IllegalStateException("push failed: " + e, e);
        }
    }

    // endregion

    // region Activities

    private Activity current() {
        if (stack.isEmpty()) throw new IllegalStateException("no activity is showing");
        return stack.peek().get();
    }

    private ResolveInfo resolve(Intent intent) {
        Intent inApp = new Intent(intent).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(inApp, PackageManager.MATCH_ALL);
        if (found.size() > 1) {
            List<String> names = new ArrayList<>();
            for (ResolveInfo r : found) names.add(r.activityInfo.name);
            System.out.println("start: " + found.size() + " activities take " + intent + ": " + names + "; using the first");
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /** Builds and shows the activity [intent] names or resolves to; the one showing before goes to the back. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = resolve(intent);
            if (info == null) {
                System.out.println("start: no activity of the app takes " + intent + " (it would leave the app)");
                return;
            }
            name = info.activityInfo.name;
            intent.setClassName(app.getPackageName(), name);
        } else if (!intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("start: the app started " + intent + " outside the app; not followed");
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("start: activity " + name + " is not in the build: " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // A new task replaces the old one: every activity in it closes.
            while (!stack.isEmpty()) {
                ActivityController<? extends Activity> c = stack.pop();
                System.out.println("start: " + c.get().getClass().getName() + " closed (new task)");
                try {
                    if (!c.get().isDestroyed()) c.pause().stop().destroy();
                } catch (RuntimeException e) {
                    System.out.println("start: closing " + c.get().getClass().getName() + " failed: " + e);
                }
            }
        }
        ActivityController<? extends Activity> previous = stack.peek();
        try {
            if (previous != null && !previous.get().isFinishing()) previous.pause().stop();
        } catch (RuntimeException e) {
            System.out.println("start: pausing " + previous.get().getClass().getName() + " failed: " + e);
        }
        System.out.println("start: starting " + name + " " + intent);
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.push(controller);
            controller.setup();
        } catch (RuntimeException e) {
            System.out.println("start: " + name + " failed to start: " + e);
            e.printStackTrace(System.out);
        }
        settle(settleMillis);
    }

    /** Follows the activities the app started, and drops the ones that finished. */
    private void follow() {
        for (int guard = 0; guard < 10; guard++) {
            dropFinished();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) break;
            open(next);
        }
        dropFinished();
    }

    private void dropFinished() {
        boolean dropped = false;
        Iterator<ActivityController<? extends Activity>> it = stack.iterator();
        while (it.hasNext()) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                System.out.println("start: " + c.get().getClass().getName() + " finished");
                try {
                    if (!c.get().isDestroyed()) c.pause().stop().destroy();
                } catch (RuntimeException e) {
                    System.out.println("start: closing " + c.get().getClass().getName() + " failed: " + e);
                }
                it.remove();
                dropped = true;
            }
        }
        if (dropped && !stack.isEmpty() && !stack.peek().get().hasWindowFocus()) {
            try {
                stack.peek().restart().resume().visible();
            } catch (RuntimeException e) {
                System.out.println("start: resuming " + stack.peek().get().getClass().getName() + " failed: " + e);
            }
        }
    }

    /** Lets the main looper run its due and delayed work while background threads (network) finish. */
    private void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (RuntimeException e) {
                System.out.println("start: the app threw on the main thread: " + e);
                e.printStackTrace(System.out);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    // endregion

    // region Views

    /** The dialogs showing over [a] (a dialog's context wraps the activity it belongs to). */
    private static List<Dialog> dialogs(Activity a) {
        List<Dialog> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || d.getWindow() == null) continue;
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && c != a) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (c == a) list.add(d);
        }
        return list;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (stack.isEmpty()) return roots;
        for (Dialog d : dialogs(current())) roots.add(0, d.getWindow().getDecorView());
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    /** A shown view by id name (app or android ids), else by its text, content description or hint. */
    private View find(String key) {
        List<View> roots = roots();
        for (String pkg : new String[]{app.getPackageName(), "android"}) {
            int id = app.getResources().getIdentifier(key, "id", pkg);
            if (id == 0) continue;
            for (View root : roots) {
                View v = root.findViewById(id);
                if (v != null && v.isShown()) return v;
            }
        }
        for (boolean exact : new boolean[]{true, false})
            for (View root : roots) {
                View v = findByText(root, key, exact);
                if (v != null) return v;
            }
        return null;
    }

    private static View findByText(View v, String text, boolean exact) {
        if (!v.isShown()) return null;
        for (CharSequence s : new CharSequence[]{
                v instanceof TextView ? ((TextView) v).getText() : null,
                v.getContentDescription(),
                v instanceof TextView ? ((TextView) v).getHint() : null}) {
            if (s == null) continue;
            String t = s.toString().trim();
            if (exact ? t.equalsIgnoreCase(text) : t.toLowerCase().contains(text.toLowerCase())) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String describe(View v) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = "#" + app.getResources().getResourceEntryName(v.getId()) + " ";
            } catch (RuntimeException ignored) {
                // an id made at run time
            }
        }
        return id + v.getClass().getSimpleName();
    }

    private void texts(View v, List<String> lines) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText() == null ? "" : t.getText().toString().trim().replace('\n', ' ');
            String hint = t.getHint() == null ? "" : t.getHint().toString().trim();
            if (!text.isEmpty()) lines.add(describe(v) + ": " + text);
            else if (!hint.isEmpty()) lines.add(describe(v) + " (hint): " + hint);
        } else if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
            lines.add(describe(v) + " (description): " + v.getContentDescription());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), lines);
        }
    }

    // endregion

    // region Report

    private void report(String step) {
        System.out.println();
        System.out.println("== " + step);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (stack.isEmpty()) {
            System.out.println("showing: no activity (the app closed or did not start)");
            return;
        }
        Activity a = current();
        System.out.println("showing: " + a.getClass().getName() + (a.getTitle() == null ? "" : " \"" + a.getTitle() + "\""));
        List<String> lines = new ArrayList<>();
        for (Dialog d : dialogs(a)) {
            lines.add("[dialog " + d.getClass().getSimpleName() + "]");
            texts(d.getWindow().getDecorView(), lines);
        }
        texts(a.getWindow().getDecorView(), lines);
        for (String l : lines) System.out.println("  " + l);
        try {
            File png = new File(out, String.format("screen-%02d.png", shot++));
            picture(a, png);
            System.out.println("picture: " + png.getPath());
        } catch (RuntimeException | IOException e) {
            System.out.println("picture failed: " + e);
        }
    }

    /** Draws the activity's decor view, and any dialog over it (centred, on a dimmed screen), into a PNG. */
    private static void picture(Activity a, File png) throws IOException {
        View decor = a.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        if (w == 0 || h == 0) {
            w = a.getResources().getDisplayMetrics().widthPixels;
            h = a.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog d : dialogs(a)) {
            View dv = d.getWindow().getDecorView();
            if (dv.getWidth() == 0 || dv.getHeight() == 0) {
                dv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            }
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    // endregion
}
