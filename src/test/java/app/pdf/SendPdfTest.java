/*
 * Opens the send-PDF screen directly from an intent carrying a project id, confirms its dialog,
 * and checks that the screen closes with the finished toast.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.SendPdfActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class SendPdfTest {

    /** Job 15: a PDF import failed; its notification opens the offer to send the PDF to a developer, who gets a ticket. */
    @Test
    public void failedImportIsSentAsATicket() {
        SignedIn.signUp("sendpdf-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendPdfActivity.class).putExtra("argProjectId", "4711");
        SendPdfActivity screen = Robolectric.buildActivity(SendPdfActivity.class, intent).setup().get();
        // Building with setup() runs the screen up to showing its offer; the latest dialog is cast
        // to the androidx AlertDialog, so a dialog of any other type fails the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish can come after the click returns, so the test waits for it before reading the
        // latest toast.
        SignedIn.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.finished), ShadowToast.getTextOfLatestToast());
    }
}
