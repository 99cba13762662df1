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

    /** Faults found: the password the user gave was never used to open the PDF, so every password was wrong; the screen stayed open after the right one. */
    @Test
    public void aProtectedPdfAsksForItsPasswordAgainWhenWrong() throws Exception {
        String email = "import-locked-" + System.nanoTime() + "@example.org";
        SignedIn.signUp(email);
        assertTrue(ServerMain.giveCredits(email, 1));
        ImportPdfTest.pickForImport(ImportPdfTest.pdf("locked.pdf", "secret"));

        ImportPdfTest.runImportService(1);
        enterPassword(ImportPdfTest.waitForNotification("PDF is protected by a password"), "wrong");
        ImportPdfTest.runImportService(2);
        PdfPasswordActivity screen = enterPassword(ImportPdfTest.waitForNotification("Wrong password"), "secret");
        ImportPdfTest.runImportService(3);
        SignedIn.waitFor(screen::isFinishing); // the import goes on and the password screen closes
        ImportPdfTest.waitForNotification("Submitting locked.pdf");
    }

    /** Opens the password screen of [ask] and enters [password]. */
    private static PdfPasswordActivity enterPassword(Notification ask, String password) {
        Intent intent = shadowOf(ask.contentIntent).getSavedIntent();
        assertEquals(PdfPasswordActivity.class.getName(), intent.getComponent().getClassName());
        PdfPasswordActivity screen = Robolectric.buildActivity(PdfPasswordActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.input)).setText(password);
        dialog.findViewById(android.R.id.button1).performClick();
        return screen;
    }

}
