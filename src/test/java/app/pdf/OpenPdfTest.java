package app.pdf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.FileConversionActivity;
import com.dorderio.app.PdfRedirectActivity;
import com.dorderio.presentations.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Files handed to the app by other apps (jobs 14 and 15). The PDF tools this build carries are not set up (the first
 * commit's initPspdfKit() answers false), so both openers tell the user they could not process the file.
 */
@RunWith(AppRunner.class)
public class OpenPdfTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Uri file(String name) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }
        return Uri.fromFile(f);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        SignedIn.waitFor(activity::isFinishing);
        return activity;
    }

    /** Job 15: a file manager opens a PDF with the app. */
    @Test
    public void openingAPdfSaysItCannotBeProcessed() throws Exception {
        open(PdfRedirectActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(file("a.pdf"), "application/pdf"));
        assertEquals(app.getString(R.string.we_could_not_process_your_request_at_this_time), ShadowToast.getTextOfLatestToast());
    }

    /** Job 14: another app shares a Word document for conversion to PDF. */
    @Test
    public void sharingADocumentSaysItCannotBeProcessed() throws Exception {
        open(FileConversionActivity.class, new Intent(Intent.ACTION_SEND).setType("application/msword")
                .putExtra(Intent.EXTRA_STREAM, file("b.doc")));
        assertEquals(app.getString(R.string.we_could_not_process_your_request_at_this_time), ShadowToast.getTextOfLatestToast());
    }

    /** Without a file (no data, no shared stream) the opener closes at once and says the file is missing. */
    @Test
    public void noFileCloses() {
        open(FileConversionActivity.class, new Intent(Intent.ACTION_SEND).setType("application/pdf"));
        assertEquals(app.getString(R.string.the_selected_file_seems_to_be_missing), ShadowToast.getTextOfLatestToast());
    }
}
