package app.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.BottomTab;
import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.ProjectSettingsActivity;
import com.dorderio.app.activity.main.ViewerActivity;
import com.dorderio.app.fragments.UserProjects;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Folder;
import com.dorderio.app.model.Media;
import com.dorderio.app.model.Project;
import com.dorderio.app.model.VideoProject;
import com.dorderio.app.network.FirebaseMessagingService;
import com.dorderio.app.utilities.ActiveCompanyKt;
import com.dorderio.app.utilities.PickedMediaKt;
import com.dorderio.app.utilities.StateCallsKt;
import com.dorderio.app.widget.Action;
import com.dorderio.app.widget.CreateNew;
import com.dorderio.app.widget.ProjectOptions;
import com.dorderio.core.base.PreferencesKt;
import com.dorderio.presentations.R;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The user's projects: the "My projects" tab lists the user's designs; a design's options open its settings; its add button makes a folder, which is listed and opens. */
@RunWith(AppRunner.class)
public class MyProjectsTest {

    static ActivityController<MainActivity> shown;

    /** The next test signs another user up: this one's main screen goes, as signing out closes it. */
    @After
    public void closeMain() {
        if (shown != null) shown.pause().stop().destroy();
        shown = null;
    }

    /** Signs a new user up, saves a design named [name] in the user's workspace (as another device would) and opens the main screen on the "My projects" tab. */
    static MainActivity myProjectsWith(String name) throws Exception {
        PreferencesKt.prefs(null).edit().clear().commit(); // the tests of a class share the app's statics: each starts signed out
        SignedIn.signUp("projects-" + System.nanoTime() + "@example.org");
        call("POST", designs(), new JSONObject().put("format", 101).put("name", name).toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        shown = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = shown.get();
        main.showTab(BottomTab.PROJECTS); // what a tap on the tab runs
        View list = main.findViewById(R.id.container);
        try {
            SignedIn.waitFor(() -> texts(list).contains(name.toLowerCase()));
        } catch (AssertionError e) {
            throw new AssertionError("showing " + main.getSupportFragmentManager().getFragments() + ": " + texts(list), e);
        }
        return main;
    }

    @Test
    public void pullToRefreshShowsADesignSavedSince() throws Exception {
        MainActivity main = myProjectsWith("Menu");
        call("POST", designs(), new JSONObject().put("format", 101).put("name", "Price list").toString());
        find(main, UserProjects.class).onRefresh(); // what the list's pull-to-refresh calls
        SignedIn.waitFor(() -> texts(main.findViewById(R.id.container)).contains("price list"));
    }

    /** The server's push that a PDF is parsed into a design reloads the open list (cmdRefreshProjects had no handler). */
    @Test
    public void aParsedPdfPushShowsItsDesign() throws Exception {
        MainActivity main = myProjectsWith("Menu");
        call("POST", designs(), new JSONObject().put("format", 101).put("name", "Flyer").toString());
        Bundle data = new Bundle();
        data.putString("go", "pdf");
        data.putString("action_performed", "parsed");
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        SignedIn.waitFor(() -> texts(main.findViewById(R.id.container)).contains("flyer"));
    }

    /** A Refresh button that nothing wires or hides lay over the list: the list shows none. */
    @Test
    public void theListShowsNoDeadRefreshButton() throws Exception {
        MainActivity main = myProjectsWith("Card");
        assertTrue(!find(main, UserProjects.class).getView().findViewById(R.id.bRefresh).isShown());
    }

    @Test
    public void settingsChangeWhoSeesTheDesign() throws Exception {
        MainActivity main = myProjectsWith("Team notes");
        Intent next = pickOption(main, "Settings");
        ProjectSettingsActivity settings = Robolectric.buildActivity(ProjectSettingsActivity.class, next).setup().get();
        settings.findViewById(R.id.bPrivacy).performClick();
        String privacy = ((TextView) settings.findViewById(R.id.bPrivacy)).getText().toString().toLowerCase();
        settings.onBackPressed();
        SignedIn.waitFor(settings::isFinishing);
        // Shared with the team, or with anyone where the workspace can't share online: saved as shown.
        JSONObject stored = new JSONArray(call("GET", designs())).getJSONObject(0);
        assertEquals(privacy, stored.getBoolean("is_public") ? "anyone" : stored.getBoolean("is_team_shared") ? "team" : "only me");
        assertTrue(!privacy.equals("only me"));
    }

    @Test
    public void anAddedFolderIsListedAndOpens() throws Exception {
        MainActivity main = myProjectsWith("Poster");
        View add = main.findViewById(R.id.fab);
        SignedIn.waitFor(add::isShown);
        add.performClick();
        SignedIn.waitFor(() -> find(main, CreateNew.class) != null && ((DialogFragment) find(main, CreateNew.class)).getDialog() != null);
        click(withText(((DialogFragment) find(main, CreateNew.class)).getDialog().getWindow().getDecorView(), "Add folder"));
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().findViewById(android.R.id.input) != null);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(android.R.id.input)).setText("Invoices");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View list = main.findViewById(R.id.container);
        SignedIn.waitFor(() -> texts(list).contains("invoices"));
        // A design saved in the folder (as another device would); opening the folder lists it, and only it.
        JSONArray folders = new JSONArray(call("GET", "brand/companies/" + ActiveCompanyKt.userCompanyId() + "/designs-folders"));
        long folder = 0; // the workspace's folders: other tests' too
        for (int i = 0; i < folders.length(); i++) if (folders.getJSONObject(i).getString("name").equals("Invoices")) folder = folders.getJSONObject(i).getLong("id");
        call("POST", designs(), new JSONObject().put("format", 101).put("name", "Receipt").put("folder", folder).toString());
        click(withText(list, "Invoices"));
        SignedIn.waitFor(() -> texts(list).contains("receipt") && !texts(list).contains("poster"));
        main.onBackPressed(); // leaves the folder
        SignedIn.waitFor(() -> texts(list).contains("poster"));
    }

    // Faults of a design's options, one test each.

    /** The name typed in the options sheet was never sent: the sheet now renames the design when the field is left. */
    @Test
    public void aNameTypedInTheOptionsRenamesTheDesign() throws Exception {
        MainActivity main = myProjectsWith("Flyer");
        View options = openOptions(main);
        EditText name = options.findViewById(R.id.etProjectName);
        name.requestFocus();
        name.setText("Summer flyer");
        name.clearFocus(); // what the keyboard's done key and a tap on an option do
        SignedIn.waitFor(() -> "Summer flyer".equals(stored(0).optString("name")));
        SignedIn.waitFor(() -> texts(main.findViewById(R.id.container)).contains("summer flyer"));
    }

    /** A duplicate was refused by the server: the copy is made and listed beside the design. */
    @Test
    public void duplicateListsTheCopy() throws Exception {
        MainActivity main = myProjectsWith("Banner");
        click(option(main, "Duplicate"));
        SignedIn.waitFor(() -> storedCount() == 2);
        SignedIn.waitFor(() -> texts(main.findViewById(R.id.container)).stream().filter("banner"::equals).count() == 2);
    }

    /** View, annotate & sign on a PDF did nothing: the PDF opens in the viewer, without the editing options. */
    @Test
    public void viewAnnotateSignOpensThePdfInTheViewer() throws Exception {
        MainActivity main = myProjectsWith("Signed form");
        for (Object item : find(main, UserProjects.class).getItems())
            if (item instanceof Project) ((Project) item).markAsPdf(); // as an imported PDF is
        Intent viewer = pickOption(main, "View, annotate & sign");
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("argSkipEditingOptions", false));
    }

    /** The deleted design's row stayed (its event carried the design under another name): it goes at once. */
    @Test
    public void aDeletedDesignLeavesTheList() throws Exception {
        MainActivity main = myProjectsWith("Old card");
        click(option(main, "Delete"));
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.waitFor(() -> storedCount() == 0);
        SignedIn.waitFor(() -> !texts(main.findViewById(R.id.container)).contains("old card"));
    }

    /** A design dropped on a folder went nowhere: it moves into the folder, on the server and in the lists. */
    @Test
    public void aDesignDroppedOnAFolderMovesIntoIt() throws Exception {
        MainActivity main = myProjectsWith("Letter");
        long folder = new JSONObject(call("POST", "brand/companies/" + ActiveCompanyKt.userCompanyId() + "/designs-folders", "{\"name\":\"Mail\"}")).getLong("id");
        UserProjects projects = find(main, UserProjects.class);
        // What FolderDragListener posts when the design's row is dropped on the folder's.
        post("cmdUpdateParentIdOfElement", 0, projects.getItems().get(0), new Folder(folder, "Mail"));
        SignedIn.waitFor(() -> stored(0).optLong("folder") == folder);
        View list = main.findViewById(R.id.container);
        SignedIn.waitFor(() -> !texts(list).contains("letter"));
    }

    /** A pull at the top level listed the folders' designs there too (it named no folder, and the stand-in then
     *  lists every design): it asks for the top level, folder 0, and lists only its designs. */
    @Test
    public void aPullAtTheTopLevelLeavesAFoldersDesignInItsFolder() throws Exception {
        MainActivity main = myProjectsWith("Letter");
        long folder = new JSONObject(call("POST", "brand/companies/" + ActiveCompanyKt.userCompanyId() + "/designs-folders", "{\"name\":\"Mail\"}")).getLong("id");
        call("POST", designs(), new JSONObject().put("format", 101).put("name", "Stamp").put("folder", folder).toString());
        call("POST", designs(), new JSONObject().put("format", 101).put("name", "Note").toString());
        find(main, UserProjects.class).onRefresh(); // what the list's pull-to-refresh calls
        View list = main.findViewById(R.id.container);
        SignedIn.waitFor(() -> texts(list).contains("note"));
        assertTrue(!texts(list).contains("stamp"));
    }

    /** Schedule in a design's options did nothing: it opens the scheduler behind its paid-plan check (the upgrade screen for this user). */
    @Test
    public void scheduleIsBehindThePaidPlan() throws Exception {
        MainActivity main = myProjectsWith("Post");
        openOptions(main);
        // What the sheet's Schedule row posts (it is listed for plans that may schedule).
        post("cmdExecuteAction", find(main, UserProjects.class).hashCode(), Action.SCHEDULE, null);
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = shadowOf((Activity) main).getNextStartedActivity()) != null);
        assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().contains("Upgrade"));
    }

    /** A video picked for a new video (Home hands the pick on once this list shows) becomes a video project, which opens (the video editor, or the upgrade where video is locked). */
    @Test
    public void aVideoPickedForANewVideoBecomesAVideoProject() throws Exception {
        MainActivity main = myProjectsWith("Clips");
        File clip = clip(main, "clip.mp4");
        PickedMediaKt.onMediaPicked(main, clip.getPath(), MediaPickingFlow.VIDEO); // as the picker hands it back
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = shadowOf((Activity) main).getNextStartedActivity()) != null);
        String opened = next[0].getComponent().getClassName();
        assertTrue(opened, StateCallsKt.canUseVideoFeatures() ? opened.endsWith("VideoEditorActivity") && next[0].getStringExtra("argProjectId") != null : opened.contains("Upgrade"));
    }

    /** A video made on the device (here a video picked for a new video) is a video project of the device, which My videos (the projects list) keeps listing with the designs it fetches. */
    @Test
    public void aDeviceVideoStaysListedWithTheDesigns() throws Exception {
        MainActivity main = myProjectsWith("Brochure");
        PickedMediaKt.onMediaPicked(main, clip(main, "holiday.mp4").getPath(), MediaPickingFlow.VIDEO); // as the picker hands it back
        SignedIn.waitFor(() -> !VideoProject.Companion.getAllProjects().isEmpty());
        call("POST", designs(), new JSONObject().put("format", 101).put("name", "Price list").toString());
        UserProjects list = find(main, UserProjects.class);
        list.onRefresh(); // what the list's pull-to-refresh calls
        SignedIn.waitFor(() -> list.getItems().stream().filter(p -> p instanceof Project).count() == 2); // Brochure and Price list
        assertTrue(list.getItems().toString(), list.getItems().contains(VideoProject.Companion.getAllProjects().get(0)));
    }

    /** A video file handed to the list for a video (argAddUriToVideoProject, as RedirectTarget.ADD_TO_VIDEO opens it) joins the video tapped, whose editor opens at the added part. */
    @Test
    public void aFileForAVideoJoinsTheVideoTappedAndOpensAtItsPart() throws Exception {
        MainActivity main = myProjectsWith("Reel");
        File clip = clip(main, "take.mp4");
        UserProjects list = find(main, UserProjects.class);
        VideoProject[] video = new VideoProject[1];
        VideoProject.Companion.createBlank(main, p -> { video[0] = p; return kotlin.Unit.INSTANCE; });
        SignedIn.waitFor(() -> video[0] != null);
        list.updateOrInsertProject(video[0], true);
        SignedIn.waitFor(() -> list.getHolderFor(video[0]) != null);
        com.dorderio.core.util.FragmentsKt.getArgs(list).putString("argAddUriToVideoProject", clip.getPath());
        list.openProject(video[0]); // what a tap on the video's cell runs
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = shadowOf((Activity) main).getNextStartedActivity()) != null);
        assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().endsWith("VideoEditorActivity"));
        assertEquals(video[0].getParts().size() - 1, next[0].getIntExtra("argPart", -2));
    }

    /** Upload to My assets of a video already assembled with its latest changes hands that file to the upload service, which adds it to the user's assets at the stand-in. */
    @Test
    public void anAssembledVideoGoesToMyAssetsAsItIs() throws Exception {
        MainActivity main = myProjectsWith("Trailer");
        UserProjects list = find(main, UserProjects.class);
        VideoProject[] video = new VideoProject[1];
        VideoProject.Companion.createBlank(main, p -> { video[0] = p; return kotlin.Unit.INSTANCE; });
        SignedIn.waitFor(() -> video[0] != null);
        File file = kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, c) -> video[0].fileFor(main, video[0].getAssembledFileExtension(), c));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        shadowOf(main.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        list.setPendingProject(video[0]); // as the video's options sheet leaves it
        post("cmdExecuteAction", list.hashCode(), com.dorderio.app.widget.VideoAction.UPLOAD_TO_MY_ASSETS, null);
        Intent[] upload = new Intent[1];
        SignedIn.waitFor(() -> (upload[0] = shadowOf(main.getApplication()).getNextStartedService()) != null);
        assertTrue(upload[0].toString(), upload[0].getComponent().getClassName().endsWith("VideoUploadService"));
        assertEquals(file.getPath(), upload[0].getStringExtra("item"));
        Robolectric.buildService(com.dorderio.app.network.VideoUploadService.class, upload[0]).create().startCommand(0, 1);
        String assets = com.dorderio.app.fragments.library.BrandKitAssetType.VIDEO.buildEndpoint(false, new long[0], null);
        SignedIn.waitFor(() -> call("GET", assets).contains(file.getName()));
    }

    /** A video kept on the device goes to the YouTube app as a content link it may read, as the video's saving posts it
     *  (the clip was looked for in the media's web address, null for a file: "unsupported" showed; a file:// link throws on Android 7+). */
    @Test
    public void aDeviceVideoGoesToYouTubeAsAContentLink() throws Exception {
        MainActivity main = myProjectsWith("Vlog");
        android.content.ComponentName youTube = new android.content.ComponentName("com.google.android.youtube", "com.google.android.youtube.UploadActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(youTube); // the YouTube app is installed
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(youTube, filter);
        Media video = new Media(Media.Companion.getTypeLocalUrl());
        video.setFileUrl(clip(main, "vlog.mp4").getPath());
        new Event("cmdPublishToYouTube", null, false, null, null, null, null, null, video, null).postDelayed(0L);
        Intent[] send = new Intent[1];
        SignedIn.waitFor(() -> (send[0] = shadowOf((Activity) main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, send[0].getAction());
        assertEquals("content", ((Uri) send[0].getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /** Posts the app's event [command] with [value], [payload] and [secondary] (the fields the screens read). */
    static void post(String command, int value, Object payload, Object secondary) throws Exception {
        Constructor<?> all = Event.class.getConstructors()[0]; // the primary one, all fields (not the synthetic one of the defaults)
        for (Constructor<?> c : Event.class.getConstructors())
            if (!c.isSynthetic() && c.getParameterTypes()[c.getParameterCount() - 1] != kotlin.jvm.internal.DefaultConstructorMarker.class && c.getParameterCount() > all.getParameterCount()) all = c;
        Object[] args = new Object[all.getParameterCount()];
        Class<?>[] types = all.getParameterTypes();
        for (int i = 0; i < args.length; i++)
            args[i] = types[i] == int.class ? 0 : types[i] == float.class ? 0f : types[i] == boolean.class ? false : types[i] == long.class ? 0L : null;
        args[0] = command;
        args[2] = value;
        args[4] = payload;
        args[5] = secondary;
        ((Event) all.newInstance(args)).postDelayed(0L);
    }

    static JSONObject stored(int i) {
        try {
            return new JSONArray(call("GET", designs())).getJSONObject(i);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    static int storedCount() {
        try {
            return new JSONArray(call("GET", designs())).length();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the options sheet of the listed design; its views. */
    static View openOptions(MainActivity main) {
        main.findViewById(R.id.ivProjectMore).performClick();
        SignedIn.waitFor(() -> find(main, ProjectOptions.class) != null && ((DialogFragment) find(main, ProjectOptions.class)).getDialog() != null);
        return ((DialogFragment) find(main, ProjectOptions.class)).getDialog().getWindow().getDecorView();
    }

    /** The row [text] of the listed design's options sheet, once listed. */
    static View option(MainActivity main, String text) {
        View options = openOptions(main);
        RecyclerView rows = options.findViewById(R.id.rv);
        try {
            SignedIn.waitFor(() -> {
                if (withText(options, text) != null) return true;
                if (rows.getAdapter() != null) rows.scrollToPosition(rows.getAdapter().getItemCount() - 1); // as a swipe up the sheet does
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError("options: " + texts(options), e);
        }
        return withText(options, text);
    }

    /** Opens the options of the listed design and picks [option]; returns the screen that opens. */
    static Intent pickOption(MainActivity main, String option) {
        main.findViewById(R.id.ivProjectMore).performClick();
        SignedIn.waitFor(() -> find(main, ProjectOptions.class) != null && ((DialogFragment) find(main, ProjectOptions.class)).getDialog() != null);
        View options = ((DialogFragment) find(main, ProjectOptions.class)).getDialog().getWindow().getDecorView();
        SignedIn.waitFor(() -> withText(options, option) != null);
        click(withText(options, option));
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = shadowOf((Activity) main).getNextStartedActivity()) != null);
        return next[0];
    }

    static String designs() {
        return "brand/companies/" + ActiveCompanyKt.userCompanyId() + "/designs";
    }

    @SuppressWarnings("unchecked")
    static <T> T find(FragmentActivity activity, Class<T> type) {
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (type.isInstance(f)) return (T) f;
            if (f.isAdded()) all.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** The lower-cased texts of the shown text views under [v]. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v == null || !v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().toLowerCase());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static View withText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks [v] or its nearest clickable parent, as a tap does. */
    static void click(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** A request to the stand-in with the session the app keeps; the answer's body. */
    static String call(String method, String endpoint, String... json) {
        android.content.SharedPreferences prefs = PreferencesKt.prefs(null);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dorderio.server.url") + endpoint).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Cookie", "user_token=" + prefs.getString("user_token", "") + "; user_hash=" + prefs.getString("user_hash", ""));
            if (json.length > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json[0].getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() >= 300) throw new AssertionError(method + " " + endpoint + " -> " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A 4 s 1280x720 video file of [name] in the app's cache, as the device's media reads it. */
    private static File clip(MainActivity main, String name) throws Exception {
        File clip = new File(main.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);
        }
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        return clip;
    }
}
