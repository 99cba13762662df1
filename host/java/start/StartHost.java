package start;

// The start host (not a test; run by ./start or `mvn -Pstart`): boots the app under Robolectric as Android starts
// it - the Application named in the manifest, then the launcher activity its launcher intent resolves to - prints
// the activity showing and its visible texts and writes a picture of the screen (NATIVE graphics), then takes the
// steps given (-Dstart.steps, one a line, else stdin), each followed by the same print and picture:
//   click <id-name|text>      type <id-name|hint> <text>      enter <id-name|hint>      back
//   drag <id-name|text> <id-name|text>
//   link <uri>                share <text|path...>            push <json data payload>
//   open <path>               gallery <path>                  pick <path...>
//   notification [text]       copy <text>                     wait <ms>        show        # comment
// It does the device's part as Android would: activities the app starts are followed (the next started activity is
// built and shown) and the result of one started for a result goes back to its caller; services the app starts
// run (created, then onStartCommand with each start's intent); the permissions the app asks for are allowed. A share
// (link, file) that several of the app's activities take shows them in the system's chooser, which waits for `click`;
// what the app hands to the browser or the store is printed (`another app: ...`).

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.recyclerview.widget.RecyclerView;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.functions.Function0;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

@RunWith(StartRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Activities started for a result (by the activity started), and requests to other apps not yet answered. */
    private final Map<Activity, Request> results = new IdentityHashMap<>();
    /** Activities that finished and gave way, not yet destroyed. */
    private final List<ActivityController<? extends Activity>> closing = new ArrayList<>();
    private final Deque<Request> pending = new ArrayDeque<>();
    private final Set<Intent> noResult = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Long> downloaded = new java.util.HashSet<>();
    private Activity first;
    private int startId;
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private boolean delivered;
    private String notified = "";
    private final File out = new File(System.getProperty("start.out", "start-out"));
    private final long settleMillis = Long.getLong("start.settle", 2000L);
    private Application app;
    private int shot;
    private int toasts;
    /** The system's chooser showing: the app's activities that take [offered], for the user to choose one. */
    private Intent offered;
    private List<ResolveInfo> takers = new ArrayList<>();
    /** What another app of the device opened for the app since the last report (the browser's address, the store's page). */
    private String elsewhere;
    /** Other apps of the device that take what the app hands on: the browser (web addresses) and the store (its pages). */
    private static final ComponentName BROWSER = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
    private static final ComponentName STORE = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");

    @Test
    public void session() throws IOException {
        app = RuntimeEnvironment.getApplication();
        out.mkdirs();
        System.out.println("start: application " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        System.out.println("start: server " + System.getProperty("dorderio.server.url", "(dorderio.server.url not set)"));
        online();
        installed();
        devices();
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
        follow();
        report("launch");

        BufferedReader steps = steps();
        boolean prompt = System.getProperty("start.steps") == null && System.console() != null;
        for (String line; ; ) {
            if (prompt) System.out.print("step> ");
            line = steps.readLine();
            if (line == null) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            shownSnackbar = snackbar();
            try {
                step(line);
            } catch (RuntimeException e) {
                System.out.println("start: step failed: " + e);
                e.printStackTrace(System.out);
            }
            // A screen the step closed gives way before the app's delayed work runs, as on a device (a picker's answer).
            dropFinished();
            settle(settleMillis, true);
            if (pagesLoaded()) settle(settleMillis);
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

    /** The device is online: its active network reaches the internet, as checked (Robolectric's default network claims no capability). */
    private void online() {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Android grants the manifest's install-time permissions (INTERNET...) at install; runtime ones when the user allows. */
    private void installed() {
        List<String> runtime = Arrays.asList("CAMERA", "RECORD_AUDIO", "POST_NOTIFICATIONS", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE",
                "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO", "READ_MEDIA_VISUAL_USER_SELECTED", "ACCESS_FINE_LOCATION",
                "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION", "READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS", "READ_CALENDAR",
                "WRITE_CALENDAR", "READ_PHONE_STATE", "CALL_PHONE", "READ_SMS", "SEND_SMS", "BODY_SENSORS", "BLUETOOTH_CONNECT", "BLUETOOTH_SCAN");
        try {
            String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String p : asked == null ? new String[0] : asked)
                if (!runtime.contains(p.substring(p.lastIndexOf('.') + 1))) shadowOf(app).grantPermissions(p);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("the app is not installed", e);
        }
    }

    /** The system's file picker (DocumentsUI) takes the pickers' intents; the device's files are served to the app. */
    private void devices() {
        // Download and the other shared folders lie in the external storage, as on a device (Robolectric puts them apart).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        ComponentName documents = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(documents);
        for (String action : new String[]{Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK}) {
            IntentFilter typed = IntentFilter.create(action, "*/*");
            typed.addCategory(Intent.CATEGORY_DEFAULT);
            typed.addCategory(Intent.CATEGORY_OPENABLE);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(documents, typed);
            IntentFilter media = new IntentFilter(action);
            media.addCategory(Intent.CATEGORY_DEFAULT);
            media.addDataScheme("content");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(documents, media);
        }
        // The system's chooser takes ACTION_CHOOSER (the pickers' "Pick from gallery"): it shows the file picker for the intent it wraps.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        // The browser takes web addresses (ACTION_VIEW http/https), the store its market:// pages.
        for (ComponentName other : new ComponentName[]{BROWSER, STORE}) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
            IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.addCategory(Intent.CATEGORY_BROWSABLE);
            for (String scheme : other == BROWSER ? new String[]{"http", "https"} : new String[]{"market"}) view.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, view);
        }
        // Play services are there beside the store, unsigned (none here can be Google's): their calls fail at once (SERVICE_INVALID),
        // as where no store is (the tests); with the store alone they waited for Play services to be installed (FDL never answered a link).
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        Robolectric.setupContentProvider(DeviceFiles.class, DeviceFiles.AUTHORITY);
        // The download manager numbers downloads from 1, as the device's does (its rows' ids); Robolectric's from 0.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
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
            case "click":
                if (offered != null) choose(arg);
                else click(arg);
                break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                View v = find(a[0]);
                if (!(v instanceof EditText)) throw new IllegalArgumentException("no text field '" + a[0] + "'");
                v.requestFocus();
                ((EditText) v).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "enter": {
                // The keyboard's action key (search, go, done ...) on that field, as the field's IME options ask
                View v = find(arg);
                if (!(v instanceof TextView)) throw new IllegalArgumentException("no text field '" + arg + "'");
                int action = ((TextView) v).getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
                ((TextView) v).onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "back":
                if (offered != null) {
                    System.out.println("start: the chooser closes; nothing opens");
                    offered = null;
                } else if (!pending.isEmpty()) answer(Activity.RESULT_CANCELED, null);
                else if (topPopup() != null) {
                    // The top popup window (a popup menu) takes the key, as the window over the others: it closes.
                    View popup = topPopup();
                    System.out.println("start: back closes the popup");
                    popup.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                    popup.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                } else if (!dialogs(current()).isEmpty()) dialogs(current()).get(dialogs(current()).size() - 1).onBackPressed();
                else {
                    // The device's back key, down then up, through the window as a device hands it: AppCompat closes an
                    // expanded action view (a search) on its up, else the activity's onBackPressed runs.
                    View decor = current().getWindow().getDecorView();
                    decor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                    decor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                }
                break;
            case "link":
                offer(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE));
                break;
            case "share": {
                List<File> files = files(arg, false);
                Intent share;
                if (files.isEmpty()) {
                    share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg);
                } else if (files.size() == 1) {
                    share = new Intent(Intent.ACTION_SEND).setType(DeviceFiles.type(files.get(0)))
                            .putExtra(Intent.EXTRA_STREAM, DeviceFiles.uri(files.get(0))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    ArrayList<Uri> uris = new ArrayList<>();
                    String type = null;
                    for (File f : files) {
                        uris.add(DeviceFiles.uri(f));
                        String t = DeviceFiles.type(f);
                        type = type == null || type.equals(t) ? t : type.split("/")[0].equals(t.split("/")[0]) ? t.split("/")[0] + "/*" : "*/*";
                    }
                    share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // Android's startActivity puts what is shared into the intent's ClipData too (Intent.migrateExtraStreamToClipData)
                ReflectionHelpers.callInstanceMethod(share, "migrateExtraStreamToClipData", ReflectionHelpers.ClassParameter.from(android.content.Context.class, app));
                offer(share);
                break;
            }
            case "open": {
                File f = files(arg, true).get(0);
                offer(new Intent(Intent.ACTION_VIEW).setDataAndType(DeviceFiles.uri(f), DeviceFiles.type(f))
                        .addCategory(Intent.CATEGORY_DEFAULT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                break;
            }
            case "gallery":
                for (File f : files(arg, true)) gallery(f);
                break;
            case "swipe": // a horizontal swipe on the page strip (ViewPager) showing: left shows the next page
                swipe(!arg.trim().equalsIgnoreCase("right"));
                break;
            case "pull": // pull <list id or description>: pulls the list down to refresh it (its SwipeRefreshLayout)
                pull(arg.trim());
                break;
            case "row": { // row <list id or description> <n>: taps the n-th row (from 1) of a list whose rows show no words
                String[] a = arg.trim().split("\\s+");
                row(a[0], Integer.parseInt(a[a.length - 1]));
                break;
            }
            case "pick": {
                List<File> files = files(arg, true);
                Intent data = new Intent().setData(DeviceFiles.uri(files.get(0))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (files.size() > 1) {
                    ClipData clip = ClipData.newRawUri(null, DeviceFiles.uri(files.get(0)));
                    for (File f : files.subList(1, files.size())) clip.addItem(new ClipData.Item(DeviceFiles.uri(f)));
                    data.setClipData(clip);
                }
                answer(Activity.RESULT_OK, data);
                break;
            }
            case "drag": {
                String[] a = arg.split("\\s+", 2);
                if (a.length < 2) throw new IllegalArgumentException("drag <from> <to>");
                drag(a[0], a[1]);
                break;
            }
            case "notification":
                notification(arg);
                break;
            case "copy":
                app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(null, arg));
                System.out.println("start: the clipboard holds '" + arg + "'");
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
                throw new IllegalArgumentException("unknown step '" + verb
                        + "' (click, type, enter, back, drag, link, share, open, gallery, pick, push, notification, copy, wait, show)");
        }
    }

    /** The files [arg] names (paths between spaces); none unless each exists, which [needed] requires. */
    private static List<File> files(String arg, boolean needed) {
        List<File> files = new ArrayList<>();
        for (String path : arg.trim().split("\\s+")) {
            File f = new File(path);
            if (!f.isFile()) {
                if (needed) throw new IllegalArgumentException("no file " + f.getAbsolutePath());
                return new ArrayList<>();
            }
            files.add(f.getAbsoluteFile());
        }
        return files;
    }

    /**
     * Puts a photo or video into the device's gallery (MediaStore's table, which the gallery pickers query); a video's
     * size and duration are read from its MP4 header, for the table and the device's media retriever.
     */
    private void gallery(File f) {
        String type = DeviceFiles.type(f);
        boolean video = type.startsWith("video/");
        long[] meta = video ? mp4Metadata(f) : null;
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        row.put(MediaStore.MediaColumns.MIME_TYPE, type);
        row.put(MediaStore.MediaColumns.SIZE, f.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, f.lastModified() / 1000);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, f.lastModified());
        if (!video) {
            android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(f.getPath(), size);
            row.put(MediaStore.MediaColumns.WIDTH, size.outWidth);
            row.put(MediaStore.MediaColumns.HEIGHT, size.outHeight);
        } else if (meta != null) {
            row.put(MediaStore.MediaColumns.WIDTH, meta[1]);
            row.put(MediaStore.MediaColumns.HEIGHT, meta[2]);
            row.put(MediaStore.MediaColumns.DURATION, meta[0]);
        }
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri item = app.getContentResolver().insert(table, row);
        if (item == null) throw new IllegalStateException("the gallery did not take " + f);
        // The gallery keeps the file where its row says (its DATA column).
        try (android.database.Cursor c = app.getContentResolver().query(item, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            File stored = c != null && c.moveToFirst() && c.getString(0) != null ? new File(c.getString(0)) : null;
            if (stored == null) throw new IllegalStateException("the gallery keeps no path for " + item);
            stored.getParentFile().mkdirs();
            java.nio.file.Files.copy(f.toPath(), stored.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            if (meta != null) {
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(stored.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(meta[0]));
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(stored.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(meta[1]));
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(stored.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(meta[2]));
            }
            System.out.println("start: gallery " + item + " (" + type + ") = " + stored);
        } catch (IOException e) {
            throw new IllegalStateException("copying " + f + " into the gallery failed: " + e, e);
        }
    }

    /**
     * The duration (ms), width and height an MP4 file's header gives (its movie header, its first visual track's
     * header), as a device's media retriever reads them; null when it has no movie header.
     */
    static long[] mp4Metadata(File f) {
        try {
            byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
            long[] out = new long[3];
            return mp4Boxes(java.nio.ByteBuffer.wrap(b), 0, b.length, out) ? out : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean mp4Boxes(java.nio.ByteBuffer b, int from, int to, long[] out) {
        boolean found = false;
        for (int at = from; at + 8 <= to; ) {
            long size = b.getInt(at) & 0xffffffffL;
            String type = new String(b.array(), at + 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) {
                size = b.getLong(at + 8);
                header = 16;
            } else if (size == 0) size = to - at;
            if (size < header || at + size > to) break;
            int body = at + header;
            boolean v1 = body < to && b.get(body) == 1;
            switch (type) {
                case "moov": case "trak":
                    found |= mp4Boxes(b, body, (int) (at + size), out);
                    break;
                case "mvhd":
                    long scale = b.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                    long duration = v1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                    out[0] = duration * 1000 / Math.max(1, scale);
                    found = true;
                    break;
                case "tkhd":
                    int w = b.getInt(body + (v1 ? 88 : 76)) >>> 16, h = b.getInt(body + (v1 ? 92 : 80)) >>> 16;
                    if (w > 0 && out[1] == 0) {
                        out[1] = w;
                        out[2] = h;
                    }
                    break;
                default:
                    break;
            }
            at += (int) size;
        }
        return found;
    }

    /** Answers the latest request the app made to another app (the system file picker...) with [code] and [data]. */
    private void answer(int code, Intent data) {
        Request r = pending.poll();
        if (r == null) throw new IllegalStateException("the app waits for no answer (no picker is open)");
        System.out.println("start: " + (code == Activity.RESULT_OK ? "answering " : "cancelling ") + r.intent + (data == null ? "" : " with " + data.getData()));
        deliver(r, code, data);
        resume(r.caller);
    }

    /** Taps the latest posted notification whose title or text holds [text]: its content intent is sent. */
    private void notification(String text) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        StatusBarNotification tapped = null;
        for (StatusBarNotification n : nm.getActiveNotifications())
            if (describe(n.getNotification()).toLowerCase().contains(text.toLowerCase())) tapped = n;
        if (tapped == null) throw new IllegalArgumentException("no notification with '" + text + "'");
        Notification n = tapped.getNotification();
        System.out.println("start: tap notification " + describe(n));
        if (n.contentIntent == null) throw new IllegalStateException("the notification has no content intent");
        // Robolectric records a pending intent's start with the pending intent's request code; no result is asked.
        noResult.addAll(Arrays.asList(shadowOf(n.contentIntent).getSavedIntents()));
        try {
            n.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException("its content intent was cancelled", e);
        }
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(tapped.getTag(), tapped.getId());
    }

    private static String describe(Notification n) {
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return (title == null ? "" : title) + (text == null ? "" : " - " + text);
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
            System.out.println("start: push to " + name + ": " + new ArrayList<>(data.keySet()));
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

    /**
     * Hands [intent] (a share, link or file from another app) to the app's activity that takes it; when several take
     * it, the system's chooser shows them and waits: `click <n|name>` opens one, `back` closes it.
     */
    private void offer(Intent intent) {
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(new Intent(intent).setPackage(app.getPackageName()), PackageManager.MATCH_ALL);
        if (found.size() < 2) {
            open(intent);
            return;
        }
        offered = intent;
        takers = found;
        System.out.println("start: " + found.size() + " activities take " + intent + ": the chooser shows them");
    }

    /** The user taps the chooser's [key]-th activity (from 1), or the one whose name holds [key]: it opens. */
    private void choose(String key) {
        String k = key.trim().toLowerCase(), chosen = null;
        for (int i = 0; i < takers.size() && chosen == null && !k.isEmpty(); i++) {
            String name = takers.get(i).activityInfo.name;
            if (k.equals(String.valueOf(i + 1)) || name.substring(name.lastIndexOf('.') + 1).toLowerCase().contains(k)) chosen = name;
        }
        if (chosen == null) throw new IllegalArgumentException("the chooser shows no '" + key + "'");
        System.out.println("start: the chooser opens " + chosen);
        Intent intent = offered.setClassName(app.getPackageName(), chosen);
        offered = null;
        open(intent);
    }

    /** The app handed [intent] to another app of the device; the report tells what opens there (the browser's address, the store's page). */
    private void leave(Intent intent) {
        System.out.println("start: no activity of the app takes " + intent + " (it would leave the app)");
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            String other = r.activityInfo.packageName.equals(BROWSER.getPackageName()) ? "the browser" : r.activityInfo.packageName.equals(STORE.getPackageName()) ? "the store" : null;
            if (other != null) {
                elsewhere = other + " opens " + intent.getData();
                return;
            }
        }
    }

    /**
     * Builds and shows the activity [started] names or resolves to; the one showing before goes to the back.
     * Null when no activity of the app takes it.
     */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent started) {
        Intent intent = new Intent(started); // the app's own intent stays as it was started (its result is found by it)
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            // an intent for another package (the browser the app chose) goes there
            ResolveInfo info = intent.getPackage() == null || intent.getPackage().equals(app.getPackageName()) ? resolve(intent) : null;
            if (info == null) {
                leave(intent);
                return null;
            }
            name = info.activityInfo.name;
            intent.setClassName(app.getPackageName(), name);
        } else if (!intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("start: the app started " + intent + " outside the app; not followed");
            return null;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("start: activity " + name + " is not in the build: " + intent);
            return null;
        }
        ActivityController<? extends Activity> top = stack.peek();
        ActivityController<? extends Activity> found = null; // the top-most one of that activity on the stack
        for (ActivityController<? extends Activity> c : stack) if (found == null && c.get().getClass() == cls && !c.get().isFinishing()) found = c;
        int flags = intent.getFlags();
        if (found != null && found != top && ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                || (flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) == (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP))) {
            // REORDER_TO_FRONT brings it to the top, CLEAR_TOP closes the activities above it: it gets the intent (onNewIntent), then shows.
            System.out.println("start: " + name + " comes to the front, onNewIntent " + intent);
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                for (ActivityController<? extends Activity> c : stack) {
                    if (c == found) break;
                    c.get().finish();
                }
            try {
                if (!top.get().isFinishing()) top.windowFocusChanged(false).pause().stop();
                stack.remove(found);
                stack.push(found);
                found.newIntent(intent).restart().resume().visible().windowFocusChanged(true);
            } catch (RuntimeException e) {
                System.out.println("start: bringing " + name + " to the front failed: " + e);
                e.printStackTrace(System.out);
            }
            dropFinished();
            settle(settleMillis);
            return found;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top != null && top.get().getClass() == cls && !top.get().isFinishing()) {
            // The activity is on top already: it gets the intent (onNewIntent), as Android hands it on.
            System.out.println("start: " + name + " is on top, onNewIntent " + intent);
            try {
                top.newIntent(intent);
            } catch (RuntimeException e) {
                System.out.println("start: onNewIntent of " + name + " failed: " + e);
                e.printStackTrace(System.out);
            }
            settle(settleMillis);
            return top;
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
            if (previous != null && !previous.get().isFinishing()) previous.windowFocusChanged(false).pause().stop();
        } catch (RuntimeException e) {
            System.out.println("start: pausing " + previous.get().getClass().getName() + " failed: " + e);
        }
        System.out.println("start: starting " + name + " " + intent);
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(cls, intent);
        } catch (RuntimeException e) {
            System.out.println("start: " + name + " failed to start: " + e);
            return null;
        }
        if (first == null) first = controller.get();
        stack.push(controller);
        try {
            controller.setup();
            controller.windowFocusChanged(true); // the window that shows gets the focus, as on a device
        } catch (RuntimeException e) {
            System.out.println("start: " + name + " failed to start: " + e);
            e.printStackTrace(System.out);
        }
        settle(settleMillis);
        return controller;
    }

    /** An activity's request for a result: the caller and the intent it started. */
    private static final class Request {
        final ActivityController<? extends Activity> caller;
        final Intent intent;

        Request(ActivityController<? extends Activity> caller, Intent intent) {
            this.caller = caller;
            this.intent = intent;
        }
    }

    /**
     * Does what the system does after a step: follows the activities the app started (a result asked for goes back
     * to the caller), runs the services it started, allows the permissions it asked for, and drops the activities that
     * finished.
     */
    private void follow() {
        for (int guard = 0; guard < 20; guard++) {
            delivered = false;
            dropFinished();
            boolean busy = services() | downloads() | delivered;
            // The starts open in the order they were made, the last on top, as on a device (Robolectric hands the newest first).
            Object instrumentation = Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
            List<Intent> starts = ReflectionHelpers.getField(instrumentation, "startedActivities");
            List<ShadowActivity.IntentForResult> requests = ReflectionHelpers.getField(instrumentation, "startedActivitiesForResults");
            Intent next = starts.isEmpty() ? null : starts.remove(0);
            if (next == null) {
                if (!busy) break;
                settle(settleMillis);
                continue;
            }
            // Robolectric records each start twice, the second time with its request code (-1 when no result is asked).
            ShadowActivity.IntentForResult request = first == null || requests.isEmpty() ? null : requests.remove(0);
            ActivityController<? extends Activity> caller = stack.peek();
            ActivityController<? extends Activity> started = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()) ? null : open(next);
            if (request == null || request.requestCode < 0 || noResult.remove(request.intent) || caller == null) continue;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                allow(new Request(caller, request.intent));
            } else if (started == caller) {
                continue; // handed to the caller itself (onNewIntent): no other screen answers it
            } else if (started != null) {
                results.put(started.get(), new Request(caller, request.intent));
            } else {
                // Another app's screen (the system's file picker) covers the caller until it answers.
                pause(caller);
                pending.push(new Request(caller, request.intent));
                System.out.println("start: the app waits for an answer to " + next + ": `pick <path>` answers it, `back` cancels");
            }
        }
        dropFinished();
        for (ActivityController<? extends Activity> c : closing) {
            try {
                if (!c.get().isDestroyed()) c.stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("start: closing " + c.get().getClass().getName() + " failed: " + e);
            }
        }
        closing.clear();
    }

    /** Hands [code] and [data] to the caller's onActivityResult, as Android does when the activity it started ends. */
    private void deliver(Request r, int code, Intent data) {
        Activity caller = r.caller.get();
        if (caller.isDestroyed()) return;
        delivered = true;
        System.out.println("start: result " + code + (data == null ? "" : " " + data) + " to " + caller.getClass().getName());
        try {
            shadowOf(caller).receiveResult(r.intent, code, data);
        } catch (RuntimeException e) {
            System.out.println("start: delivering the result failed: " + e);
            e.printStackTrace(System.out);
        }
    }

    /** Runs the services the app started (one instance a service, created once) and destroys the ones stopped. */
    @SuppressWarnings("unchecked")
    private boolean services() {
        boolean ran = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (name == null) {
                List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(intent).setPackage(app.getPackageName()), 0);
                if (found.isEmpty()) {
                    System.out.println("start: no service of the app takes " + intent);
                    continue;
                }
                name = found.get(0).serviceInfo.name;
            }
            try {
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    System.out.println("start: creating service " + name);
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, c);
                }
                System.out.println("start: service " + name + " starts with " + intent + (intent.getExtras() == null ? "" : " " + new ArrayList<>(intent.getExtras().keySet())));
                lastStartIds.put(name, ++startId);
                c.get().onStartCommand(intent, 0, startId);
                ran = true;
            } catch (ClassNotFoundException | RuntimeException e) {
                System.out.println("start: service " + name + " failed: " + e);
                e.printStackTrace(System.out);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; )
            if (intent.getComponent() != null) stopService(intent.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(name).get());
            // stopSelf(id) stops a service when id is its own latest start (another service's later start leaves it be)
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() <= 0 || shadow.getStopSelfId() == lastStartIds.get(name))) stopService(name);
        }
        return ran;
    }

    /**
     * Does what Android's download service does for each request the app enqueued with the DownloadManager (Robolectric
     * only records it): fetches its URL, writes the file to the request's destination (the Downloads dir), marks it
     * successful (or failed) with its size in the manager's query results and sends ACTION_DOWNLOAD_COMPLETE.
     */
    @SuppressWarnings("unchecked")
    private boolean downloads() {
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        boolean ran = false;
        for (Map.Entry<Long, DownloadManager.Request> e : new ArrayList<>(requests.entrySet())) {
            if (!downloaded.add(e.getKey())) continue;
            ShadowDownloadManager.ShadowRequest r = Shadow.extract(e.getValue());
            Uri dest = r.getDestination();
            File file = dest != null && dest.getPath() != null ? new File(dest.getPath())
                : new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), String.valueOf(r.getTitle()));
            System.out.println("start: the download service fetches " + r.getUri() + " (download " + e.getKey() + ")");
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(r.getUri().toString()).openConnection();
                for (android.util.Pair<String, String> h : r.getRequestHeaders()) c.setRequestProperty(h.first, h.second);
                if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
                file.getParentFile().mkdirs();
                long size;
                try (java.io.InputStream in = c.getInputStream(); OutputStream o = new FileOutputStream(file)) {
                    size = in.transferTo(o);
                }
                if (dest == null) ReflectionHelpers.setField(e.getValue(), "mDestinationUri", Uri.fromFile(file));
                r.setTotalSize(size);
                r.setBytesSoFar(size);
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                System.out.println("start: download " + e.getKey() + " landed in " + file.getAbsolutePath() + " (" + size + " bytes)");
            } catch (IOException | RuntimeException x) {
                r.setStatus(DownloadManager.STATUS_FAILED);
                System.out.println("start: download " + e.getKey() + " failed: " + x);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) e.getKey()));
            ran = true;
        }
        return ran;
    }

    private void stopService(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c == null) return;
        System.out.println("start: service " + name + " stopped");
        try {
            c.destroy();
        } catch (RuntimeException e) {
            System.out.println("start: destroying service " + name + " failed: " + e);
        }
    }

    /**
     * The user allows the permissions an activity asked for (requestPermissions starts the system's permission
     * dialog for a result): they are granted, and the answer goes back as that dialog gives it.
     */
    private void allow(Request r) {
        String[] names = r.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (names == null) names = new String[0];
        System.out.println("start: the user allows " + String.join(", ", names));
        shadowOf(app).grantPermissions(names);
        int[] granted = new int[names.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The dialog pauses the caller, answers, and the caller resumes.
        pause(r.caller);
        deliver(r, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
        resume(r.caller);
    }

    private static void pause(ActivityController<? extends Activity> c) {
        try {
            if (!c.get().isFinishing() && !c.get().isDestroyed()) c.pause();
        } catch (RuntimeException e) {
            System.out.println("start: pausing " + c.get().getClass().getName() + " failed: " + e);
        }
    }

    private static void resume(ActivityController<? extends Activity> c) {
        try {
            if (!c.get().isFinishing() && !c.get().isDestroyed()) c.resume();
        } catch (RuntimeException e) {
            System.out.println("start: resuming " + c.get().getClass().getName() + " failed: " + e);
        }
    }

    private void dropFinished() {
        boolean dropped = false;
        Iterator<ActivityController<? extends Activity>> it = stack.iterator();
        while (it.hasNext()) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                System.out.println("start: " + c.get().getClass().getName() + " finished");
                try {
                    // stopped and destroyed at the step's end (follow), after the starts it made reach Android, as on a device
                    if (!c.get().isDestroyed()) closing.add(c.pause());
                } catch (RuntimeException e) {
                    System.out.println("start: closing " + c.get().getClass().getName() + " failed: " + e);
                }
                it.remove();
                Request r = results.remove(c.get());
                if (r != null) deliver(r, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                dropped = true;
            }
        }
        // The activity under comes back (restarted, resumed): one made again while covered (a theme change) was
        // stopped focused (Robolectric's recreate), so its focus does not tell that it is covered.
        if (dropped && !stack.isEmpty() && (!stack.peek().get().hasWindowFocus() || stack.peek().get() instanceof androidx.lifecycle.LifecycleOwner
                && ((androidx.lifecycle.LifecycleOwner) stack.peek().get()).getLifecycle().getCurrentState() == androidx.lifecycle.Lifecycle.State.CREATED)) {
            try {
                stack.peek().restart().resume().visible().windowFocusChanged(true);
            } catch (RuntimeException e) {
                System.out.println("start: resuming " + stack.peek().get().getClass().getName() + " failed: " + e);
            }
        }
    }

    /** The pages the screen's web views were given, each load finished once (a device's WebView tells its client); true if any. */
    private boolean pagesLoaded() {
        boolean any = false;
        for (View root : roots()) {
            for (android.webkit.WebView web : webViews(root, new ArrayList<>())) {
                String url = shadowOf(web).getLastLoadedUrl();
                // a load of the address loaded before (a design opened again) finishes too
                String load = ((EditorPage) Shadow.extract(web)).loads() + " " + url;
                if (url == null || load.equals(finishedPages.get(web)) || shadowOf(web).getWebViewClient() == null) continue;
                finishedPages.put(web, load);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                any = true;
            }
        }
        return any;
    }

    private final Map<android.webkit.WebView, String> finishedPages = new java.util.WeakHashMap<>();

    private static List<android.webkit.WebView> webViews(View v, List<android.webkit.WebView> found) {
        if (v instanceof android.webkit.WebView) found.add((android.webkit.WebView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    /** Lets the main looper run its due and delayed work while background threads (network) finish. */
    private void settle(long millis) {
        settle(millis, false);
    }

    /** The snackbar showing when the step began: one that a step brings up ends its settling, so that its picture shows it. */
    private View shownSnackbar;

    /** With [close], a screen that closes meanwhile (after background work: a picker's fetched answer) gives way at once, as on a device. */
    private void settle(long millis, boolean close) {
        long end = System.currentTimeMillis() + millis;
        do {
            View snackbar = snackbar();
            if (snackbar != null && snackbar != shownSnackbar) return;
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (close) dropFinished();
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

    /** The snackbar (a short message at the foot of the screen) that the current screen shows, else null. */
    private View snackbar() {
        return stack.isEmpty() ? null : snackbarIn(current().getWindow().getDecorView());
    }

    private static View snackbarIn(View v) {
        if (!v.isShown()) return null;
        if (v instanceof com.google.android.material.snackbar.Snackbar.SnackbarLayout) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = snackbarIn(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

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

    /** The popup windows showing over [a] (a popup menu's list), as the window manager holds them, the top one last. */
    private static List<View> popups(Activity a) {
        List<View> list = new ArrayList<>();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            for (View v : ReflectionHelpers.<List<View>>getField(global, "mViews")) {
                if (!v.getClass().getName().endsWith("PopupWindow$PopupDecorView") || !v.isAttachedToWindow()) continue;
                // a popup of another activity (one under this one) does not show over it
                android.content.Context c = v.getContext();
                while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
                if (!(c instanceof Activity) || c == a) list.add(v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The popup window on top of the activity showing; null if none shows. */
    private View topPopup() {
        List<View> list = stack.isEmpty() ? new ArrayList<>() : popups(current());
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * A tap outside the top popup window: it closes, as its window takes the touch; a focusable popup (a popup menu)
     * keeps the tap from the window under it (true), as on a device.
     */
    private boolean tapOutsidePopup(View popup) {
        System.out.println("start: the tap is outside the popup: it closes");
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, -1f, -1f, 0); // a point outside its window
            popup.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        int flags = ((android.view.WindowManager.LayoutParams) popup.getLayoutParams()).flags;
        return (flags & (android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
    }

    /** A tap outside [d]'s window: a dialog that closes on a touch outside closes; any other keeps the tap. */
    private void tapOutsideDialog(Dialog d) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, -10000f, -10000f, 0); // far outside its window
            d.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(d.isShowing() ? "start: the tap is outside the dialog, which keeps it: nothing under it is tapped"
                : "start: the tap is outside the dialog: it closes; nothing under it is tapped");
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (stack.isEmpty()) return roots;
        for (Dialog d : dialogs(current())) roots.add(0, d.getWindow().getDecorView());
        for (View p : popups(current())) roots.add(0, p);
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    /**
     * Clicks what shows [key]: a view by id or text (its nearest parent that takes clicks or touches; a row of a list
     * is clicked as the list's item), else a Compose node by its text or content description (its click action).
     */
    private void click(String key) {
        View popup = topPopup();
        if (popup != null) {
            View v = find(key);
            if ((v == null || v.getRootView() != popup) && tapOutsidePopup(popup)) return;
        }
        // A dialog's window is modal: a tap on the screen under it lands outside the dialog, never on that screen.
        List<Dialog> shown = dialogs(current());
        if (!shown.isEmpty()) {
            Dialog top = shown.get(shown.size() - 1);
            View v = find(key);
            if (v != null && v.getRootView() != top.getWindow().getDecorView()) {
                tapOutsideDialog(top);
                return;
            }
        }
        View byId = findById(key);
        if (byId != null && clickView(byId)) return;
        // A widget that takes no clicks itself and holds one view that does (its button) is clicked on that view.
        View inner = byId == null ? null : onlyClickableIn(byId);
        if (inner != null && clickView(inner)) return;
        for (boolean exact : new boolean[]{true, false}) {
            View v = findByText(key, exact);
            if (v != null && (tapLink(v, key) || clickView(v))) return;
            if (clickNode(key, exact)) return;
        }
        View v = find(key);
        if (v == null && scrollTo(key)) {
            click(key);
            return;
        }
        if (v == null) throw new IllegalArgumentException("no view or Compose node with id or text '" + key + "'");
        System.out.println("start: click " + describe(v) + " (nothing around it takes clicks)");
        v.performClick();
    }

    /**
     * Taps the link (ClickableSpan) of the text [v] whose words hold [key], as a finger does: the text's movement
     * method gets the touch at the link's middle and runs it. False when no link holds [key].
     */
    private boolean tapLink(View v, String key) {
        if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof android.text.Spanned) || ((TextView) v).getLayout() == null) return false;
        TextView t = (TextView) v;
        android.text.Spanned text = (android.text.Spanned) t.getText();
        for (android.text.style.ClickableSpan link : text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)) {
            int start = text.getSpanStart(link), end = text.getSpanEnd(link);
            if (!text.subSequence(start, end).toString().toLowerCase().contains(key.toLowerCase())) continue;
            android.text.Layout layout = t.getLayout();
            int middle = (start + end) / 2, line = layout.getLineForOffset(middle);
            float x = t.getTotalPaddingLeft() - t.getScrollX() + layout.getPrimaryHorizontal(middle);
            float y = t.getTotalPaddingTop() - t.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
            System.out.println("start: tap the link '" + text.subSequence(start, end) + "' of " + describe(t));
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0);
                t.dispatchTouchEvent(event);
                event.recycle();
            }
            return true;
        }
        return false;
    }

    private boolean clickView(View v) {
        View target = v;
        while (!target.isClickable() && touchListener(target) == null && !(target.getParent() instanceof AdapterView)) {
            // A view inside Compose (an AndroidView) takes the click of the Compose node it shows in.
            if (target instanceof ViewRootForTest) return clickNodeAt((ViewRootForTest) target, v);
            if (!(target.getParent() instanceof View)) return false;
            target = (View) target.getParent();
        }
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            System.out.println("start: click row " + position + " of " + describe(list));
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else if (touchListener(target) != null) {
            System.out.println("start: touch " + describe(target));
            long now = SystemClock.uptimeMillis();
            float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0);
                target.dispatchTouchEvent(event);
                event.recycle();
            }
        } else {
            System.out.println("start: click " + describe(target));
            target.performClick();
        }
        return true;
    }

    /** The one shown view inside [v] that takes clicks; null when none or several do. */
    private static View onlyClickableIn(View v) {
        List<View> found = new ArrayList<>();
        clickablesIn(v, found);
        return found.size() == 1 ? found.get(0) : null;
    }

    private static void clickablesIn(View v, List<View> found) {
        if (!v.isShown()) return;
        if (v.isClickable()) found.add(v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickablesIn(((ViewGroup) v).getChildAt(i), found);
    }

    /**
     * Drags what shows [from] onto what shows [to] as a user does: the long press goes to [from]'s nearest parent that
     * takes long presses (the app's own code starts the drag there), then the window gets the events the system
     * sends for the drag: STARTED, LOCATION and DROP at the middle of [to] (the views under it get ENTERED) and ENDED
     * with the drop's result. The window adds the drag's local state, as Android's does; the drop carries its clip.
     */
    private void drag(String from, String to) {
        View source = find(from);
        if (source == null) throw new IllegalArgumentException("no view with id or text '" + from + "'");
        while (!source.isLongClickable() && source.getParent() instanceof View) source = (View) source.getParent();
        System.out.println("start: long press " + describe(source));
        ShadowWindowManagerGlobal.clearLastDragClipData();
        // Android starts no drag on a window without a surface, and Robolectric gives a window one only when it draws
        // for real: for the long press the window gets one (an ImageReader's, as Robolectric's real drawing gives it).
        Object window = ReflectionHelpers.callInstanceMethod(source, "getViewRootImpl");
        android.view.Surface surface = ReflectionHelpers.getField(window, "mSurface");
        android.media.ImageReader reader = surface.isValid() ? null
                : android.media.ImageReader.newInstance(source.getRootView().getWidth(), source.getRootView().getHeight(), android.graphics.PixelFormat.RGBA_8888, 1);
        if (reader != null) {
            ShadowView.setUseRealDrawTraversals(true);
            ReflectionHelpers.callInstanceMethod(surface, "transferFrom", ReflectionHelpers.ClassParameter.from(android.view.Surface.class, reader.getSurface()));
        }
        try {
            source.performLongClick();
        } finally {
            if (reader != null) {
                surface.release();
                reader.close();
                ShadowView.setUseRealDrawTraversals(false);
            }
        }
        Object attach = ReflectionHelpers.getField(source, "mAttachInfo");
        if (attach == null || ReflectionHelpers.getField(attach, "mDragToken") == null)
            throw new IllegalStateException("the long press on " + describe(source) + " started no drag");
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        shadowOf(Looper.getMainLooper()).idle();

        View target = find(to);
        if (target == null) throw new IllegalArgumentException("no view with id or text '" + to + "'");
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        window = ReflectionHelpers.callInstanceMethod(target, "getViewRootImpl");
        System.out.println("start: drag " + describe(source) + " (" + ReflectionHelpers.getField(window, "mLocalDragState")
                + (clip == null ? "" : ", " + clip.getDescription()) + ") onto " + describe(target) + " at " + (int) x + "," + (int) y);
        ShadowLog.clear();
        boolean result = false;
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            // the window reports the drop's result to the system (and logs it), which hands it on with ENDED
            for (ShadowLog.LogItem item : ShadowLog.getLogs())
                if (item.msg != null && item.msg.startsWith("Reporting drop result: ")) result = item.msg.endsWith("true");
            DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                    .setClipDescription(clip == null ? null : clip.getDescription())
                    .setClipData(action == DragEvent.ACTION_DROP ? clip : null).setResult(result).build();
            ReflectionHelpers.callInstanceMethod(window, "dispatchDragEvent", ReflectionHelpers.ClassParameter.from(DragEvent.class, event));
            shadowOf(Looper.getMainLooper()).idle();
            if (action == DragEvent.ACTION_DRAG_ENDED) System.out.println("start: dropped (the app " + (result ? "took" : "did not take") + " the drop)");
        }
    }

    /** Moves the last page strip (ViewPager) showing to its next page ([next]) or its previous one, as a swipe does. */
    private void swipe(boolean next) {
        List<androidx.viewpager.widget.ViewPager> pagers = new ArrayList<>();
        for (View root : roots()) pagers(root, pagers);
        if (pagers.isEmpty()) throw new IllegalArgumentException("no page strip (ViewPager) showing");
        androidx.viewpager.widget.ViewPager pager = pagers.get(pagers.size() - 1);
        int to = pager.getCurrentItem() + (next ? 1 : -1);
        if (pager.getAdapter() == null || to < 0 || to >= pager.getAdapter().getCount()) throw new IllegalArgumentException("no page " + (next ? "after" : "before") + " this one");
        System.out.println("start: swipe " + describe(pager) + " to page " + (to + 1) + " of " + pager.getAdapter().getCount()
                + (pager.getAdapter().getPageTitle(to) == null ? "" : " (" + pager.getAdapter().getPageTitle(to) + ")"));
        pager.setCurrentItem(to, false); // the swipe done: no scroll left settling
    }

    private static void pagers(View v, List<androidx.viewpager.widget.ViewPager> found) {
        if (!v.isShown()) return;
        if (v instanceof androidx.viewpager.widget.ViewPager) found.add((androidx.viewpager.widget.ViewPager) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pagers(((ViewGroup) v).getChildAt(i), found);
    }

    /** Pulls the list [key] down as a user does to refresh it: its SwipeRefreshLayout shows the spinner and tells its listener. */
    private void pull(String key) {
        View list = find(key);
        View v = list;
        while (v != null && !(v instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout))
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (list == null || v == null || !v.isEnabled()) throw new IllegalArgumentException("no list '" + key + "' that a pull refreshes");
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) v;
        System.out.println("start: pull " + describe(list) + " to refresh");
        layout.setRefreshing(true);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        if (listener != null) listener.onRefresh();
    }

    /** Taps the [n]-th row (from 1) of the list [key] (id or description), scrolled to it as a user does. */
    private void row(String key, int n) {
        View list = find(key);
        if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            if (n < 1 || n > a.getCount()) throw new IllegalArgumentException(describe(list) + " has " + a.getCount() + " rows");
            a.setSelection(n - 1);
            shadowOf(Looper.getMainLooper()).idle();
            View row = a.getChildAt(n - 1 - a.getFirstVisiblePosition());
            System.out.println("start: click row " + (n - 1) + " of " + describe(list));
            a.performItemClick(row, n - 1, a.getItemIdAtPosition(n - 1));
            return;
        }
        if (!(list instanceof RecyclerView)) throw new IllegalArgumentException("no list '" + key + "'");
        RecyclerView r = (RecyclerView) list;
        int count = r.getAdapter() == null ? 0 : r.getAdapter().getItemCount();
        if (n < 1 || n > count) throw new IllegalArgumentException(describe(list) + " has " + count + " rows");
        r.scrollToPosition(n - 1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = r.findViewHolderForAdapterPosition(n - 1);
        if (holder == null) throw new IllegalArgumentException("row " + n + " of " + describe(list) + " does not show");
        View target = clickable(holder.itemView);
        System.out.println("start: row " + n + " of " + describe(list) + ": " + (target == null ? "touch" : "click") + " " + describe(target == null ? holder.itemView : target));
        if (target != null) target.performClick();
        else clickView(holder.itemView);
    }

    /** [v] or its first descendant that takes clicks; null if none. */
    private static View clickable(View v) {
        if (v.isClickable()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    /** Scrolls the lists showing, page by page as a user does, until a row with [key] shows; false if none has it. */
    private boolean scrollTo(String key) {
        List<View> lists = new ArrayList<>();
        for (View root : roots()) lists(root, lists);
        for (View list : lists) {
            for (int page = 0; page < 50 && list.canScrollVertically(1); page++) {
                System.out.println("start: scroll " + describe(list));
                if (list instanceof RecyclerView) ((RecyclerView) list).scrollBy(0, list.getHeight() / 2);
                else ((AbsListView) list).scrollListBy(list.getHeight() / 2);
                shadowOf(Looper.getMainLooper()).idle();
                if (findByText(key, false) != null) return true;
            }
            // a row of actions (the editor's) scrolls sideways
            for (int page = 0; page < 50 && list instanceof RecyclerView && list.canScrollHorizontally(1); page++) {
                System.out.println("start: scroll " + describe(list) + " sideways");
                ((RecyclerView) list).scrollBy(list.getWidth() / 2, 0);
                shadowOf(Looper.getMainLooper()).idle();
                if (findByText(key, false) != null) return true;
            }
        }
        return false;
    }

    private static void lists(View v, List<View> lists) {
        if (!v.isShown()) return;
        if (v instanceof RecyclerView || v instanceof AbsListView) lists.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), lists);
    }

    /** The listener a view answers touches with (View keeps it in its ListenerInfo). */
    private static Object touchListener(View v) {
        try {
            java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listeners = info.get(v);
            if (listeners == null) return null;
            java.lang.reflect.Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
            touch.setAccessible(true);
            return touch.get(listeners);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Performs the click action of the Compose node (or its nearest clickable parent) showing [key]. */
    private boolean clickNode(String key, boolean exact) {
        for (View root : roots())
            for (SemanticsNode node : nodes(root, new ArrayList<>())) {
                if (!matches(nodeTexts(node), key, exact)) continue;
                for (SemanticsNode n = node; n != null; n = n.getParent()) {
                    AccessibilityAction<Function0<Boolean>> click = n.getConfig().getOrElseNullable(SemanticsActions.INSTANCE.getOnClick(), () -> null);
                    if (click == null || click.getAction() == null) continue;
                    System.out.println("start: click Compose node " + nodeTexts(n));
                    click.getAction().invoke();
                    return true;
                }
            }
        return false;
    }

    /** Performs the click action of the innermost clickable Compose node of [root] that [v] shows in. */
    private static boolean clickNodeAt(ViewRootForTest root, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        SemanticsNode hit = null;
        for (SemanticsNode n : nodes((View) root, new ArrayList<>())) {
            androidx.compose.ui.geometry.Rect r = n.getBoundsInWindow();
            if (x < r.getLeft() || x > r.getRight() || y < r.getTop() || y > r.getBottom()) continue;
            if (n.getConfig().getOrElseNullable(SemanticsActions.INSTANCE.getOnClick(), () -> null) != null) hit = n;
        }
        if (hit == null) return false;
        System.out.println("start: click the Compose node showing " + (v instanceof TextView ? "'" + ((TextView) v).getText() + "'" : v.getClass().getSimpleName()));
        hit.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        return true;
    }

    /** The Compose nodes (merged, as accessibility sees them) of the Compose views under [v]. */
    private static List<SemanticsNode> nodes(View v, List<SemanticsNode> list) {
        if (!v.isShown()) return list;
        if (v instanceof ViewRootForTest) {
            Deque<SemanticsNode> todo = new ArrayDeque<>();
            todo.add(((ViewRootForTest) v).getSemanticsOwner().getRootSemanticsNode());
            while (!todo.isEmpty()) {
                SemanticsNode n = todo.poll();
                list.add(n);
                todo.addAll(n.getChildren());
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) nodes(g.getChildAt(i), list);
        }
        return list;
    }

    private static List<String> nodeTexts(SemanticsNode n) {
        List<String> texts = new ArrayList<>();
        List<AnnotatedString> text = n.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        if (text != null) for (AnnotatedString t : text) texts.add(t.getText());
        List<String> description = n.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> null);
        if (description != null) texts.addAll(description);
        return texts;
    }

    private static boolean matches(List<String> texts, String key, boolean exact) {
        for (String t : texts)
            if (exact ? t.trim().equalsIgnoreCase(key) : t.toLowerCase().contains(key.toLowerCase())) return true;
        return false;
    }

    /** A shown view by id name (app or android ids), else by its text, content description or hint. */
    private View find(String key) {
        View v = findById(key);
        for (boolean exact : new boolean[]{true, false}) if (v == null) v = findByText(key, exact);
        return v;
    }

    private View findById(String key) {
        for (String pkg : new String[]{app.getPackageName(), "android"}) {
            int id = app.getResources().getIdentifier(key, "id", pkg);
            if (id == 0) continue;
            for (View root : roots()) {
                View v = onScreen(root, id);
                if (v == null) v = root.findViewById(id);
                if (v != null && v.isShown()) return v;
            }
        }
        return null;
    }

    /** The first view with [id] that the screen shows (a pager's neighbouring pages hold the same ids off the screen), else null. */
    private static View onScreen(View v, int id) {
        if (!v.isShown()) return null;
        if (v.getId() == id && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = onScreen(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    private View findByText(String key, boolean exact) {
        for (View root : roots()) {
            View v = findByText(root, key, exact);
            if (v != null) return v;
        }
        return null;
    }

    /** The drawable's resource name of an image with no words, shown inside Compose (an icon of a Compose bar); else null. */
    private static String icon(View v) {
        if (!(v instanceof android.widget.ImageView) || ((android.widget.ImageView) v).getDrawable() == null
                || !v.getParent().getClass().getName().startsWith("androidx.compose.ui.viewinterop")) return null;
        int res = shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
        return res <= 0 ? null : v.getResources().getResourceEntryName(res);
    }

    private static View findByText(View v, String text, boolean exact) {
        if (!v.isShown()) return null;
        for (CharSequence s : new CharSequence[]{
                v instanceof TextView ? ((TextView) v).getText() : null,
                v.getContentDescription(),
                icon(v),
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
        } else if (icon(v) != null) {
            lines.add(describe(v) + " (icon): " + icon(v));
        }
        if (v instanceof android.webkit.WebView) {
            // What the page was given: its address and the last script run on it (e.g. the editor's AppBridge calls).
            org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) v);
            lines.add(describe(v) + " page: " + web.getLastLoadedUrl());
            String js = web.getLastEvaluatedJavascript();
            if (js != null) lines.add(describe(v) + " script: " + (js.length() > 400 ? js.substring(0, 400) + "..." : js));
        }
        if (v instanceof ViewRootForTest) {
            for (SemanticsNode n : nodes(v, new ArrayList<>())) {
                List<String> texts = nodeTexts(n);
                if (!texts.isEmpty()) lines.add("compose node: " + String.join(" / ", texts).replace('\n', ' '));
            }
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
        List<String> posted = new ArrayList<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications())
            posted.add(describe(n.getNotification()));
        if (!String.valueOf(posted).equals(notified)) {
            notified = String.valueOf(posted);
            System.out.println("notifications: " + (posted.isEmpty() ? "none" : String.join(" | ", posted)));
        }
        if (elsewhere != null) System.out.println("another app: " + elsewhere);
        elsewhere = null;
        if (!pending.isEmpty()) System.out.println("waiting: the app asked another app for " + pending.peek().intent);
        if (offered != null) {
            System.out.println("chooser: the system's chooser shows the activities that take it (`click <n|name>` opens one, `back` closes it):");
            for (int i = 0; i < takers.size(); i++) System.out.println("  " + (i + 1) + ". " + takers.get(i).activityInfo.name);
        }
        if (stack.isEmpty()) {
            System.out.println("showing: no activity (the app closed or did not start)");
            return;
        }
        Activity a = current();
        System.out.println("showing: " + a.getClass().getName() + (a.getTitle() == null ? "" : " \"" + a.getTitle() + "\""));
        // The picture first: drawing runs what the views animate on a frame (a drawer sliding in), as the screen shows it.
        String picture;
        try {
            File png = new File(out, String.format("screen-%02d.png", shot++));
            picture(a, png);
            picture = "picture: " + png.getPath();
        } catch (RuntimeException | IOException e) {
            picture = "picture failed: " + e;
        }
        List<String> lines = new ArrayList<>();
        for (Dialog d : dialogs(a)) {
            lines.add("[dialog " + d.getClass().getSimpleName() + "]");
            texts(d.getWindow().getDecorView(), lines);
        }
        for (View p : popups(a)) {
            lines.add("[popup]");
            texts(p, lines);
        }
        texts(a.getWindow().getDecorView(), lines);
        for (String l : lines) System.out.println("  " + l);
        System.out.println(picture);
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
        // a few frames, the clock moving on between them, so that what slides (a drawer) ends where it stops
        for (int frame = 0; frame < 8; frame++) {
            if (frame > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            canvas.drawColor(Color.WHITE);
            decor.draw(canvas);
        }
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
        for (View p : popups(a)) { // where the popup window is placed (its window's x and y)
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) p.getLayoutParams();
            canvas.save();
            canvas.translate(lp.x, lp.y);
            p.draw(canvas);
            canvas.restore();
        }
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    // endregion
}
