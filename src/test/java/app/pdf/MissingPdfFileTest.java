/*
 * Builds a project from a server address that has no such export and a cache path whose file was
 * never written, then asks for its pages. Both answers to the resulting dialog are tested in
 * order: Download brings back a fresh dialog, and Cancel ends with null handed to the callback.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.PdfToolsImportAndConversionKt;
import com.dorderio.core.base.PreferencesKt;
import com.dorderio.presentations.R;
import java.io.File;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A PDF of the user's whose file is gone (moved, removed or renamed) asks to download a copy from the server. */
@RunWith(AppRunner.class)
public class MissingPdfFileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Reading its pages asks; Download fetches it from its address (the stand-in has no such export: it asks again); Cancel gives up. */
    @Test
    public void aMissingPdfAsksToDownloadItAgain() {
        SignedIn.signUp("missing-pdf-" + System.nanoTime() + "@example.org");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).setup().get();
        String url = System.getProperty("dorderio.server.url") + "exports/none/menu.pdf";
        // This file is never created, so the project's local copy is missing from the start.
        File gone = new File(app.getCacheDir(), "pdfs/menu.pdf");
        Project project = Project.Companion.createFromUrl(url, PreferencesKt.prefs(null), "menu.pdf", gone.getPath(), "", null);
        // Starts out holding the project, so the later wait for null proves the callback ran and
        // gave up.
        Project[] result = {project};

        // The lambda implements a Kotlin suspend callback from Java: it takes the continuation as
        // a second argument and must return Unit.INSTANCE. The scope is the process lifecycle's,
        // not the activity's.
        PdfToolsImportAndConversionKt.fillPages(main, project, false, null, LifecycleOwnerKt.getLifecycleScope(ProcessLifecycleOwner.get()),
                (p, continuation) -> { result[0] = p; return Unit.INSTANCE; });
        AlertDialog asks = asking();
        assertTrue(((android.widget.TextView) asks.findViewById(android.R.id.message)).getText().toString()
                .contains(app.getString(R.string.to_fix_this_please_download_a_copy_from_the_server)));

        asks.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Download
        // Download replaces the dialog, so this waits until the latest dialog is no longer the
        // first one before asking() waits for the new one to show.
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != asks);
        asking().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Cancel
        SignedIn.waitFor(() -> result[0] == null);
        assertEquals(null, result[0]);
    }

    private static AlertDialog asking() {
        // A dialog can be recorded before it is showing, so both conditions are awaited.
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
