package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.PdfPasswordActivity;
import com.dorderio.server.ServerMain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A password-protected PDF picked for import asks for its password, again when it is wrong, then is submitted. */
@RunWith(AppRunner.class)
public class PdfPasswordTest {

    /** Fault found: the password the user gave was never used to open the PDF, so every password was wrong. */
    @Test
    public void aProtectedPdfAsksForItsPasswordAgainWhenWrong() throws Exception {
        String email = "import-locked-" + System.nanoTime() + "@example.org";
        SignedIn.signUp(email);
        assertTrue(ServerMain.giveCredits(email, 1));
        ImportPdfTest.pickForImport(ImportPdfTest.pdf("locked.pdf", "secret"));

        ImportPdfTest.runImportService(1);
        enterPassword(ImportPdfTest.waitForNotification("PDF is protected by a password"), "wrong");
        ImportPdfTest.runImportService(2);
        enterPassword(ImportPdfTest.waitForNotification("Wrong password"), "secret");
        ImportPdfTest.runImportService(3);
        ImportPdfTest.waitForNotification("Submitting locked.pdf");
    }

    /** Opens the password screen of [ask] and enters [password]. */
    private static void enterPassword(Notification ask, String password) {
        Intent intent = shadowOf(ask.contentIntent).getSavedIntent();
        assertEquals(PdfPasswordActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(PdfPasswordActivity.class, intent).setup();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.input)).setText(password);
        dialog.findViewById(android.R.id.button1).performClick();
    }

}
