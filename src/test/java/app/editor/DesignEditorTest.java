package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.ExportActivity;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class DesignEditorTest {

    /**
     * A design opened from the editor redirect loads in the web editor with its project read from the stand-in;
     * after an edit, Share asks the page to save and, once the page has saved, opens the export of the project.
     */
    @Test
    public void editedDesignIsSavedThenShared() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.share@example.test", "Spring poster");
        assertEquals("Spring poster", editor.getProject().getTitle());

        editor.getEventBus().onEvent("editor.history.change", "{}", null, null);
        EditorFlow.await(editor::getHasUnsavedChanges);
        editor.done();
        EditorFlow.await(() -> String.valueOf(shadowOf(editor.getEditorWebView()).getLastEvaluatedJavascript()).contains("AppBridge.page.call('save'"));

        editor.getEventBus().onEvent("editor.page.saved", "{}", null, null);
        Intent export = EditorFlow.nextStarted(ExportActivity.class);
        assertTrue(export.getStringExtra("argProject").contains(editor.getProject().getEncodedId()));
    }
}
