/*
 * Posts an Event carrying a ConversionStatus with no delay, as a running PDF job would, then walks
 * the main window's view tree to find the snackbar's button or progress bar. Every test first
 * signs up a new user and opens the Convert tab through convertTab. tap posts the event, clicks
 * the button found by its label and returns the activity that click started. The three taps in
 * upgradeHelpAndEditAct run one after another, and each one takes its own started activity off
 * Robolectric's queue.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.BottomTab;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.ConvertFiles;
import com.dorderio.app.model.ConversionStatus;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.FileAction;
import com.dorderio.presentations.R;
import com.google.android.material.snackbar.Snackbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A PDF job's snackbar on the Convert tab: a failure's Upgrade opens the upgrade screen for its reason, Help the feedback form; an import's Edit opens the editor; a running import's snackbar shows its progress. */
@RunWith(AppRunner.class)
public class FileActionSnackbarTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void upgradeHelpAndEditAct() {
        MainActivity main = convertTab();

        // The upgrade screen is expected to get the failed job's reason in its argReason extra,
        // here "Download PDF" for a failed download.
        Intent upgrade = tap(main, "cmdFileDownloadFail", FileAction.UPGRADE, "Upgrade your PDF editor", "Upgrade");
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("Download PDF", upgrade.getStringExtra("argReason"));

        Intent help = tap(main, "cmdPdfImportFail", FileAction.CONTACT, "Adobe LiveCycle Forms Designer", "Help");
        assertEquals("org.rm3l.maoni.ui.MaoniActivity", help.getComponent().getClassName());

        Intent edit = tap(main, "cmdPdfImportSuccess", FileAction.EDIT, "Ready to edit form.pdf", "Edit");
        assertEquals(DesignEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(true, edit.getBooleanExtra("argProjectIsPdf", false));
    }

    @Test
    public void importProgressShowsItsBar() {
        MainActivity main = convertTab();
        // The 40 in the fourth argument is the value that the wait below expects to read from the
        // snackbar's bar.
        new Event("cmdPdfImportProgress", new ConversionStatus("cmdPdfImportProgress", "content://device.files/form.pdf", 0, 40, false, false,
                "Processing form.pdf", null, null, null, null, null, null, null)).postDelayed(0L);
        // The search starts with the flag false, so a progress bar outside any snackbar never
        // counts.
        SignedIn.waitFor(() -> progressInSnackbar(main.getWindow().getDecorView(), false) == 40);
    }

    private MainActivity convertTab() {
        // The nanoTime suffix gives each sign-up a distinct address.
        SignedIn.signUp("snackbar-" + System.nanoTime() + "@example.org");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).setup().get();
        main.showTab(BottomTab.CONVERT);
        // Waits until the ConvertFiles fragment has its view, so the tab is built before any event
        // is posted.
        SignedIn.waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ConvertFiles && f.getView() != null));
        return main;
    }

    /** The progress of the progress bar in a snackbar under [v], -1 for none. */
    private static int progressInSnackbar(View v, boolean inSnackbar) {
        // Depth-first search: once any ancestor is a SnackbarLayout the flag stays true for its
        // whole subtree, and only a ProgressBar with the progressBar id is read. A found progress
        // of 0 is still returned, since only -1 means none.
        if (inSnackbar && v instanceof ProgressBar && v.getId() == R.id.progressBar) return ((ProgressBar) v).getProgress();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                int found = progressInSnackbar(((ViewGroup) v).getChildAt(i), inSnackbar || v instanceof Snackbar.SnackbarLayout);
                if (found >= 0) return found;
            }
        return -1;
    }

    /**
     * The ConversionStatus here carries the FileAction and the message that the snackbar shows
     * with its button.
     */
    private static Intent tap(MainActivity main, String command, FileAction action, String message, String button) {
        new Event(command, new ConversionStatus(command, "content://device.files/form.pdf", 0, 0, false, true, message,
                action, null, null, null, null, null, null)).postDelayed(0L);
        // One-element arrays let the lambdas pass a result out, because captured locals must be
        // effectively final.
        View[] b = new View[1];
        SignedIn.waitFor(() -> (b[0] = find(main.getWindow().getDecorView(), button)) != null);
        b[0].performClick();
        Intent[] next = new Intent[1];
        // getNextStartedActivity also removes the intent from the queue, so the next tap sees only
        // the activity its own click started.
        SignedIn.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Returns the first TextView, in depth-first order, whose text equals [text] exactly, or null.
     * contentEquals compares characters, so styled text also matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
