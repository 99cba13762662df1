package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class DesignEditorTest {

    /**
     * A design opened from the editor redirect loads in the web editor with its project read from the stand-in;
     * after an edit, Share asks the page to save and, once the page has saved, opens the export of the project.
     */
    @Test
    public void editedDesignIsSavedThenShared() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.share@example.test", "spring poster");
        EditorFlow.pageLoaded(editor);
        assertEquals("spring poster", editor.getProject().getTitle());

        editor.getEventBus().onEvent("editor.history.change", "{}", null, null);
        EditorFlow.await(editor::getHasUnsavedChanges);
        editor.done();
        EditorFlow.await(() -> String.valueOf(shadowOf(editor.getEditorWebView()).getLastEvaluatedJavascript()).contains("AppBridge.page.call('save'"));

        editor.getEventBus().onEvent("editor.page.saved", "{}", null, null);
        Intent export = EditorFlow.nextStarted(ExportActivity.class);
        assertTrue(export.getStringExtra("argProject").contains(editor.getProject().getEncodedId()));
    }

    /** An editor page that fails to load is reported to the user; once the editor has loaded, a failed request is not. */
    @Test
    public void pageLoadFailureIsToldOnlyBeforeTheEditorLoaded() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.offline@example.test", "Flyer");
        WebView page = editor.getEditorWebView();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost/editor");
        EditorFlow.await(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals(editor.getString(R.string.we_could_not_process_your_request_at_this_time), ShadowToast.getTextOfLatestToast());

        EditorFlow.pageLoaded(editor);
        int loadedToasts = ShadowToast.shownToastCount();
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost/font.woff");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loadedToasts, ShadowToast.shownToastCount());
    }
}
