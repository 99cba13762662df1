package app.exportprint;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.network.OnDownload;
import com.google.android.material.snackbar.Snackbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A download that lands while the main screen shows. */
@RunWith(AppRunner.class)
public class DownloadedNoticeTest {

    /**
     * Fault found: the main screen left the file events to nobody (its events fell through to the automation and
     * background-removal handling only), so a finished download was never told in the app. Now it gets the
     * editor's handling of them (handleFileEvent): a snackbar names the file and offers to open it.
     */
    @Test
    public void finishedDownloadIsToldWithOpen() {
        SignedIn.signUp("downloaded-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = shown.get();

        // What the DownloadReceiver runs when the DownloadManager reports a download without a stored action done.
        OnDownload.Companion.handleCompleted(main, 7L, "http://localhost/exports/x/Flyer.pdf", "/sdcard/Download/Flyer.pdf");

        SignedIn.waitFor(() -> main.getSnackbarRef() != null && main.getSnackbarRef().get() != null);
        Snackbar snackbar = main.getSnackbarRef().get();
        String text = ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        String action = ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action)).getText().toString();
        assertTrue(text, text.contains("Flyer.pdf"));
        assertTrue(action, action.equalsIgnoreCase(main.getString(com.dorderio.presentations.R.string.open)));
        shown.pause().stop().destroy();
    }
}
