/*
 * Checks the editor's guards against a missing design: OPEN_EDITOR with a null id and with an
 * empty id starts no activity, and an ExportActivity built from a bare intent is already finishing
 * right after setup.
 */
package app.editor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import app.start.AppRunner;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.app.utilities.RedirectTarget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class EditorRulesTest {

    /** The editor redirect without a design opens nothing; the export screen without a design closes at once. */
    @Test
    public void editorAndExportNeedADesign() {
        Application app = RuntimeEnvironment.getApplication();
        RedirectTarget.OPEN_EDITOR.invoke(app, null, null);
        RedirectTarget.OPEN_EDITOR.invoke(app, "", null);
        // Null here means neither of the two calls above queued an activity start.
        assertNull(shadowOf(app).getNextStartedActivity());

        // setup runs create, start and resume; the intent carries no design extras at all.
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, new Intent(app, ExportActivity.class)).setup().get();
        assertTrue(export.isFinishing());
    }
}
