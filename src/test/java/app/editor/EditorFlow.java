package app.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import app.start.SignedIn;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.app.utilities.CurrentUserKt;
import com.dorderio.app.utilities.StateCallsKt;
import com.dorderio.app.utilities.editor.EditorWebViewer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The steps a user takes to get into the design editor, shared by the editor and export tests. */
public final class EditorFlow {

    private EditorFlow() {}

    /** Runs the app's main looper, moving its clock on, until [done] holds (for at most a minute: a loaded machine is slow). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the app started whose class is [type] (earlier ones, e.g. after sign-up, are skipped). */
    public static Intent nextStarted(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        await(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            if (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName())))
                shadowOf(app).getNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName());
        });
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Signs [email] up and waits until the app has entered with the new account (SignIn.enter), its session the
     * new one (an earlier test's user may still be signed in in this JVM).
     */
    public static void signUp(String email) {
        String before = CurrentUserKt.getUserToken();
        SignedIn.signUp(email);
        await(() -> StateCallsKt.isNotLoggedIn() && !CurrentUserKt.getUserToken().equals(before));
    }

    /**
     * Signs a new user up, gives them a design named [name] on the stand-in and opens it as the app's editor
     * redirect does (RedirectTarget.OPEN_EDITOR); the editor page is then loading.
     */
    public static DesignEditorActivity openDesign(String email, String name) throws Exception {
        return openDesign(email, name, 101);
    }

    /** As openDesign(email, name), on a design of the seed's format [format]. */
    public static DesignEditorActivity openDesign(String email, String name, int format) throws Exception {
        signUp(email);
        return open(name, format);
    }

    /** Gives the signed-in user a design named [name] on the stand-in and opens it in the editor, as [openDesign]. */
    public static DesignEditorActivity open(String name) throws Exception {
        return open(name, 101);
    }

    private static org.robolectric.android.controller.ActivityController<DesignEditorActivity> last;

    /** The editor that open() showed last, to move it through the device's lifecycle. */
    public static org.robolectric.android.controller.ActivityController<DesignEditorActivity> shown() {
        return last;
    }

    /** As open(name), on a design of the seed's format [format]. */
    public static DesignEditorActivity open(String name, int format) throws Exception {
        JSONObject design = StandIn.createDesign(name, format);
        // The user left the editor of an earlier test: it takes no more events, as once the device ends it (an open one
        // would close its page for the redirect and wait for the page's save, which no page here sends).
        if (last != null) {
            last.get().finish();
            if (de.greenrobot.event.EventBus.getDefault().isRegistered(last.get()))
                de.greenrobot.event.EventBus.getDefault().unregister(last.get());
        }
        RedirectTarget.OPEN_EDITOR.invoke(RuntimeEnvironment.getApplication(), design.getString("encoded_id"), null);
        last = Robolectric.buildActivity(DesignEditorActivity.class, nextStarted(DesignEditorActivity.class)).setup();
        DesignEditorActivity editor = last.get();

        EditorWebViewer page = editor.getEditorWebView();
        String url = System.getProperty("dorderio.server.url") + "editor/?id=" + design.getString("encoded_id");
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        return editor;
    }

    /** The editor page has finished loading, as the web view tells the editor's client. */
    public static void pageLoaded(DesignEditorActivity editor) {
        EditorWebViewer page = editor.getEditorWebView();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        await(editor::getEditorLoaded);
    }
}
