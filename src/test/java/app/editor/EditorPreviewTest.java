/*
 * Covers what the editor shows before its page has loaded. The first test adds argPreviewUrl to
 * the intent the redirect started, builds the editor from it, and waits for ivPreview to get a
 * drawable; once the page is reported loaded, rlLoadingScreen must be gone. The second test stops
 * the editor while it loads and expects a notification, keyed by editor.hashCode(), whose text is
 * editorTip1 and whose sub text becomes finished after the load. The notification is cancelled
 * once the editor comes back. Both tests build the editor themselves rather than through
 * EditorFlow.open, so the second one ends its editor itself.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.presentations.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.start.AppRunner;

/** The preview its starter gives (argPreviewUrl) shows while the editor loads; the loaded editor takes its place. */
@RunWith(AppRunner.class)
public class EditorPreviewTest {

    @Test
    public void previewShowsWhileTheEditorLoads() throws Exception {
        EditorFlow.signUp("editor.preview@example.test");
        JSONObject design = StandIn.createDesign("lemonade stand");
        RedirectTarget.OPEN_EDITOR.invoke(RuntimeEnvironment.getApplication(), design.getString("encoded_id"), null);
        // The extra is put on the intent before the activity is built from it; once built, later
        // changes to this Intent object would not be part of the editor's creation.
        Intent intent = EditorFlow.nextStarted(DesignEditorActivity.class)
                .putExtra("argPreviewUrl", System.getProperty("dorderio.server.url") + "marketplace/files/9001.png");
        DesignEditorActivity editor = Robolectric.buildActivity(DesignEditorActivity.class, intent).setup().get();
        ImageView preview = editor.findViewById(R.id.ivPreview);
        // The image arrives asynchronously, so await runs the main looper until a drawable is set.
        EditorFlow.await(() -> preview.getDrawable() != null);
        // Calls onPageFinished on the web view's client and waits for getEditorLoaded, the same
        // signal a real page load gives.
        EditorFlow.pageLoaded(editor);
        assertEquals(View.GONE, editor.findViewById(R.id.rlLoadingScreen).getVisibility());
    }

    /** Left while it loads, the editor shows its loading in a notification, which says finished once it has loaded. */
    @Test
    public void leftWhileLoadingNotifies() throws Exception {
        EditorFlow.signUp("editor.loading@example.test");
        JSONObject design = StandIn.createDesign("bake sale");
        RedirectTarget.OPEN_EDITOR.invoke(RuntimeEnvironment.getApplication(), design.getString("encoded_id"), null);
        ActivityController<DesignEditorActivity> controller =
                Robolectric.buildActivity(DesignEditorActivity.class, EditorFlow.nextStarted(DesignEditorActivity.class)).setup();
        DesignEditorActivity editor = controller.get();
        NotificationManager manager = (NotificationManager) editor.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pause and then stop, the order Android uses when the user leaves a screen.
        controller.pause().stop();
        // The notification id is the editor's hashCode, so every lookup in this test uses the same
        // key.
        EditorFlow.await(() -> shadowOf(manager).getNotification(editor.hashCode()) != null);
        assertEquals(editor.getString(R.string.editorTip1),
                shadowOf(manager).getNotification(editor.hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        EditorFlow.pageLoaded(editor);
        // String.valueOf turns a missing sub text into the string "null" rather than throwing, so
        // the wait keeps polling until finished is set.
        EditorFlow.await(() -> editor.getString(R.string.finished).contentEquals(
                String.valueOf(shadowOf(manager).getNotification(editor.hashCode()).extras.getCharSequence(Notification.EXTRA_SUB_TEXT))));
        controller.start().resume();
        // Resuming the editor is expected to cancel the notification, so no notification is left
        // under that id.
        assertNull(shadowOf(manager).getNotification(editor.hashCode()));
        // the user leaves it (an open editor would take the next test's redirect)
        editor.finish();
        // Checked first so this line also works when the editor has already unregistered itself.
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(editor)) de.greenrobot.event.EventBus.getDefault().unregister(editor);
    }
}
