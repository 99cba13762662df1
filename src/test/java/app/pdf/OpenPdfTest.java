package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.FileConversionActivity;
import com.dorderio.app.PdfRedirectActivity;
import com.dorderio.app.network.ConvertToPdfService;
import com.dorderio.presentations.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import start.DeviceFiles;

/**
 * Files handed to the app by other apps (jobs 14 and 15), as a file manager hands them (content://device.files/...).
 * The PDF tools (initPspdfKit) are the PDF flavour's; this build reads no PDF's pages (the first commit's getPages()),
 * so an opened PDF can't be read, and a shared photo is sent for conversion.
 */
@RunWith(AppRunner.class)
public class OpenPdfTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Uri file(String name) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (name.endsWith(".jpg")) Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            else out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }
        Robolectric.setupContentProvider(DeviceFiles.class, "device.files");
        return Uri.parse("content://device.files" + f.getAbsolutePath());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        SignedIn.waitFor(activity::isFinishing);
        return activity;
    }

    /** Job 15: a file manager opens a PDF with the app. */
    @Test
    public void openingAPdfSaysItCannotBeRead() throws Exception {
        open(PdfRedirectActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(file("a.pdf"), "application/pdf"));
        assertEquals(app.getString(R.string.unable_to_read_selected_pdf), ShadowToast.getTextOfLatestToast());
    }

    /** Job 14: another app shares a photo for conversion to PDF. */
    @Test
    public void sharingAPhotoConvertsIt() throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_EXTERNAL_STORAGE");
        open(FileConversionActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, file("c.jpg")));
        assertEquals(ConvertToPdfService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Two PDFs shared at once are both taken, by the several-files branch (each handed to the import), not as one PDF
     * whose choice of what to do with it would keep the opener waiting: each goes past the user's and the credit check
     * to the import service, which a signed-in user without a plan meets as one shared PDF does.
     */
    @Test
    public void sharingTwoPdfsTakesBoth() throws Exception {
        SignedIn.signUp("share2-" + System.nanoTime() + "@example.org");
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        ImportPdfTest.online();
        Uri a = file("a.pdf"), b = file("b.pdf");
        open(FileConversionActivity.class, sharePdfs(a, b));
        int imports = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (com.dorderio.app.network.PdfImportService.class.getName().equals(started.getComponent().getClassName())) imports++;
        assertEquals(2, imports);
    }

    /** Of two PDFs shared at once, one is gone by the time it is read: the opener says the file is missing and
     *  closes (it stayed open, its progress showing, with nothing happening). */
    @Test
    public void sharingTwoPdfsOneMissingCloses() throws Exception {
        SignedIn.signUp("share2gone-" + System.nanoTime() + "@example.org");
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        Uri a = file("a.pdf"), b = file("gone.pdf");
        new File(b.getPath()).delete();
        open(FileConversionActivity.class, sharePdfs(a, b));
        assertEquals(app.getString(R.string.the_selected_file_seems_to_be_missing), ShadowToast.getTextOfLatestToast());
    }

    /** Without a file (no data, no shared stream) the opener closes at once and says the file is missing. */
    @Test
    public void noFileCloses() {
        open(FileConversionActivity.class, new Intent(Intent.ACTION_SEND).setType("application/pdf"));
        assertEquals(app.getString(R.string.the_selected_file_seems_to_be_missing), ShadowToast.getTextOfLatestToast());
    }

    /** Two PDFs shared at once, as Android sends them: the streams in EXTRA_STREAM and in the ClipData. */
    private static Intent sharePdfs(Uri a, Uri b) {
        android.content.ClipData clip = new android.content.ClipData("PDFs", new String[]{"application/pdf"}, new android.content.ClipData.Item(a));
        clip.addItem(new android.content.ClipData.Item(b));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new java.util.ArrayList<>(java.util.List.of(a, b)));
        share.setClipData(clip);
        return share;
    }
}
