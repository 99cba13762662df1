package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.BottomTab;
import com.dorderio.app.DrawerItem;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.NotificationsActivity;
import com.dorderio.app.fragments.ConvertFiles;
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint;
import com.dorderio.app.model.FileSource;
import com.dorderio.app.network.ConvertToPdfService;
import com.dorderio.app.network.PdfExportService;
import com.dorderio.app.utilities.CurrentUserKt;
import com.dorderio.app.utilities.CompanyPickerAndFontNamesKt;
import com.dorderio.app.widget.FilePicker;
import com.dorderio.presentations.R;
import java.io.File;
import java.io.FileOutputStream;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 14: in the Convert tab the user picks "Convert JPG to PDF" and an image from the device's files; the app
 * uploads the image to the storage, asks the server to turn it into a PDF and shows that it is being processed;
 * the app's check of pending conversions then finds the finished one among the in-app notifications, loads its data
 * and takes the "processing" notification down.
 */
@RunWith(AppRunner.class)
public class ConvertFilesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPickedImageIsSentForConversionToPdf() throws Exception {
        SignedIn.signUp("convert-" + System.nanoTime() + "@example.org");
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_MEDIA_IMAGES");
        // The device's document picker, which the "Files" source opens.
        ComponentName documents = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(documents);
        IntentFilter openDocument = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        openDocument.addCategory(Intent.CATEGORY_OPENABLE);
        openDocument.addCategory(Intent.CATEGORY_DEFAULT);
        openDocument.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(documents, openDocument);
        File image = new File(app.getExternalFilesDir(null), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).setup().get();
        main.showTab(BottomTab.CONVERT);
        ConvertFiles[] convert = new ConvertFiles[1];
        SignedIn.waitFor(() -> (convert[0] = find(main, ConvertFiles.class)) != null && convert[0].getView() != null);
        RecyclerView tools = convert[0].getView().findViewById(R.id.rv);
        SignedIn.waitFor(() -> tools.getAdapter() != null && tools.getAdapter().getItemCount() == 12);
        tools.scrollToPosition(5);
        SignedIn.waitFor(() -> tools.findViewHolderForAdapterPosition(5) != null);
        View jpg = tools.findViewHolderForAdapterPosition(5).itemView;
        assertEquals("Convert JPG to PDF", ((TextView) jpg.findViewById(R.id.tvTitle)).getText().toString());
        jpg.performClick();

        FilePicker[] picker = new FilePicker[1];
        SignedIn.waitFor(() -> (picker[0] = find(main, FilePicker.class)) != null && picker[0].getView() != null);
        int files = picker[0].getItemList().indexOf(FileSource.FILES);
        RecyclerView sources = picker[0].getView().findViewById(R.id.rv);
        SignedIn.waitFor(() -> sources.findViewHolderForAdapterPosition(files) != null);
        sources.findViewHolderForAdapterPosition(files).itemView.performClick();
        ShadowActivity.IntentForResult pick = null;
        while (pick == null || !Intent.ACTION_OPEN_DOCUMENT.equals(pick.intent.getAction())) {
            SignedIn.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            pick = shadowOf(main).getNextStartedActivityForResult();
        }
        assertEquals("image/*", pick.intent.getType());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        // The conversion service the app starts (run here as the system would) uploads and asks the server.
        Intent[] started = new Intent[1];
        SignedIn.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(ConvertToPdfService.Format.JPG.ordinal(), started[0].getIntExtra("index", -1));
        org.robolectric.android.controller.ServiceController<ConvertToPdfService> service =
                Robolectric.buildService(ConvertToPdfService.class, started[0]).create().startCommand(0, 1);
        TextView status = convert[0].getView().findViewById(R.id.tvProgress);
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        // The server's answer turns the notification into "Processing photo.jpg"; the screen's status names the file
        // as processed (the upload's status, posted from its thread, may reach the screen after the answer's).
        SignedIn.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                "Processing photo.jpg".equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))));
        SignedIn.waitFor(() -> status.getText().toString().contains("photo.jpg") && status.getText().toString().contains("Processing"));

        // The app's check of pending conversions reads the finished one from the in-app notifications (online).
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        android.app.Notification processing = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Processing photo.jpg", processing.extras.getString(android.app.Notification.EXTRA_TITLE));
        boolean[] done = new boolean[1];
        CompanyPickerAndFontNamesKt.checkForPendingImportsAndConversions(main, new Continuation<Unit>() {
            public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object result) { done[0] = true; }
        });
        SignedIn.waitFor(() -> done[0]);

        // The app's next starts reach the running conversion service, as on a device: its "processing" job ends and
        // the converted PDF is fetched for the user (downloaded as photo.jpg.pdf), not queued behind that job.
        Intent[] fetch = new Intent[1];
        int[] startId = {2};
        SignedIn.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return false;
            service.withIntent(next).startCommand(0, startId[0]++);
            return (fetch[0] = next).getBooleanExtra("already_converted", false);
        });
        assertEquals("photo.jpg.pdf", fetch[0].getStringExtra("text"));
        SignedIn.waitFor(() -> shadowOf(nm).getAllNotifications().stream()
                .noneMatch(n -> "Processing photo.jpg".equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))));
        android.app.DownloadManager dm = app.getSystemService(android.app.DownloadManager.class);
        SignedIn.waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        android.app.DownloadManager.Request download = shadowOf(dm).getRequest(0) != null ? shadowOf(dm).getRequest(0) : shadowOf(dm).getRequest(1);
        assertEquals(fetch[0].getStringExtra("item"), shadowOf(download).getUri().toString());

        // The notifications inbox shows the finished conversion by its title.
        Activity inbox = Robolectric.buildActivity(NotificationsActivity.class, new Intent(app, NotificationsActivity.class)).setup().get();
        SignedIn.waitFor(() -> inbox.findViewById(R.id.tvNotification) != null
                && "Convert JPG to PDF".equals(((TextView) inbox.findViewById(R.id.tvNotification)).getText().toString()));
    }

    private static <T> T find(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * "PDF to JPG" on a PDF of the user's: the export service uploads it and asks the server for its page drawn as a
     * JPG; the app's check of pending conversions finds the result among the in-app notifications and downloads it.
     */
    @Test
    public void aPdfPageIsConvertedToJpg() throws Exception {
        android.app.DownloadManager.Request download = exportOnServer("PDF_TO_JPG", ImportPdfTest.pdf("menu.pdf", null), true);
        String url = shadowOf(download).getUri().toString();
        assertTrue(url, url.endsWith("-pdftojpg.jpg"));
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            java.awt.image.BufferedImage page = javax.imageio.ImageIO.read(in);
            assertEquals((int) (PDRectangle.A4.getWidth() * 96 / 72), page.getWidth()); // the A4 page at 96 dpi
        }
    }

    /** The result of PDF to JPG reaches the user while the app runs: the Convert screen's check of its pending conversion downloads it. */
    @Test
    public void aPdfToJpgResultIsDownloadedWhileTheAppRuns() throws Exception {
        String url = shadowOf(exportOnServer("PDF_TO_JPG", ImportPdfTest.pdf("menu.pdf", null), false)).getUri().toString();
        assertTrue(url, url.endsWith("-pdftojpg.jpg"));
    }

    /** "PDF to PNG" gives a PNG: its result is taken by the endpoint the job called (pdftopng), not as JPG. */
    @Test
    public void aPdfToPngResultIsAPng() throws Exception {
        android.app.DownloadManager.Request download = exportOnServer("PDF_TO_PNG", ImportPdfTest.pdf("menu.pdf", null), true);
        assertTrue(shadowOf(download).getUri().toString().endsWith("-pdftopng.png"));
        assertEquals("menu.pdf.png", shadowOf(download).getTitle().toString());
    }

    /**
     * A handled result ends its job: its notification goes, the Convert screen shows its download, and the server is
     * told the notice was seen, so the next check downloads it no more.
     */
    @Test
    public void aHandledResultEndsItsJobAndIsDownloadedOnce() throws Exception {
        exportOnServer("PDF_TO_JPG", ImportPdfTest.pdf("menu.pdf", null), true);
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        SignedIn.waitFor(() -> { // the export service's job ends: asked to (when it still runs), or its notification taken down
            Intent next = shadowOf(app).getNextStartedService();
            return shadowOf(nm).getAllNotifications().isEmpty() || next != null && next.hasExtra(com.dorderio.app.network.NotificationService.CANCEL_NOTIFICATION);
        });
        TextView row = find(main, ConvertFiles.class).getView().findViewById(R.id.tvProgress);
        SignedIn.waitFor(() -> row.getText().toString().contains("menu.pdf.jpg"));
        SignedIn.waitFor(() -> com.dorderio.app.Dorderio.Companion.getBadgeCount() == 0);
        boolean[] done = new boolean[1];
        CompanyPickerAndFontNamesKt.checkForPendingImportsAndConversions(main, new Continuation<Unit>() {
            public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object result) { done[0] = true; }
        });
        SignedIn.waitFor(() -> done[0]);
        assertEquals(1, shadowOf(app.getSystemService(android.app.DownloadManager.class)).getRequestCount());
    }

    /** "Compress PDF": the server saves the uploaded PDF smaller (its image as JPEG) and the app downloads that file. */
    @Test
    public void aPdfIsCompressed() throws Exception {
        File pdf = new File(app.getExternalFilesDir(null), "photo.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.util.Random grain = new java.util.Random(1);
            for (int x = 0; x < 400; x++)
                for (int y = 0; y < 300; y++) photo.setRGB(x, y, grain.nextInt(0x1000000));
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.drawImage(LosslessFactory.createFromImage(doc, photo), 72, 400, 400, 300);
            }
            doc.save(pdf);
        }
        String url = shadowOf(exportOnServer("SHRINK_PDF", pdf, true)).getUri().toString();
        try (PDDocument small = PDDocument.load(new java.net.URL(url).openStream())) {
            assertEquals(1, small.getNumberOfPages());
        }
        assertTrue(new java.net.URL(url).openStream().readAllBytes().length < pdf.length());
    }

    /**
     * The user's OK comes late: the check of pending results, started with the Convert screen, has found nothing
     * running and ended before the export starts; the export's news on the Convert screen starts it again, and its
     * result is fetched.
     */
    @Test
    public void aResultArrivesAfterALateOk() throws Exception {
        SignedIn.signUp("late-" + System.nanoTime() + "@example.org");
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ImportPdfTest.online();
        File pdf = ImportPdfTest.pdf("menu.pdf", null);
        CurrentUserKt.getUserPreferences().edit().putString("prefsKeyPdfUrls", "[\"" + pdf.getPath() + "\"]").commit();
        // The check's job is kept in a static, which outlives a former test of this JVM: its screen's check may still
        // be running, or hang on a message of that test's main looper, and would stand for this screen's (whose start
        // then starts none). A new process has none.
        kotlinx.coroutines.Job former = PdfEditingEntryPoint.Companion.getPdfEditingJob();
        if (former != null) former.cancel((java.util.concurrent.CancellationException) null);
        PdfEditingEntryPoint.Companion.setPdfEditingJob(null);
        main = Robolectric.buildActivity(MainActivity.class, DrawerItem.CONVERT.createIntent().setClass(app, MainActivity.class)
                .putExtra("item", pdf.getPath()).putExtra("argAction", "PDF_TO_JPG")).setup().get();
        Intent[] started = new Intent[1];
        SignedIn.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && PdfExportService.class.getName().equals(started[0].getComponent().getClassName()));
        SignedIn.waitFor(() -> PdfEditingEntryPoint.Companion.getPdfEditingJob() != null
                && !PdfEditingEntryPoint.Companion.getPdfEditingJob().isActive());
        Robolectric.buildService(PdfExportService.class, started[0]).create().startCommand(0, 1);
        android.app.DownloadManager dm = app.getSystemService(android.app.DownloadManager.class);
        SignedIn.waitFor(() -> shadowOf(dm).getRequestCount() > 0);
        assertTrue(shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1)).getUri().toString().endsWith("-pdftojpg.jpg"));
    }

    private MainActivity main; // the screen of exportOnServer

    /**
     * Runs [action] of the Convert tab on [pdf] (as the PDF's "action required" notification opens it) up to the result's
     * download, with the session start's check of pending conversions when [sessionCheck].
     */
    private android.app.DownloadManager.Request exportOnServer(String action, File pdf, boolean sessionCheck) throws Exception {
        SignedIn.signUp("export-" + System.nanoTime() + "@example.org");
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ImportPdfTest.online();
        CurrentUserKt.getUserPreferences().edit().putString("prefsKeyPdfUrls", "[\"" + pdf.getPath() + "\"]").commit();
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                DrawerItem.CONVERT.createIntent().setClass(app, MainActivity.class).putExtra("item", pdf.getPath()).putExtra("argAction", action)).setup();
        main = screen.get();
        Intent[] started = new Intent[1];
        SignedIn.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && PdfExportService.class.getName().equals(started[0].getComponent().getClassName()));
        Robolectric.buildService(PdfExportService.class, started[0]).create().startCommand(0, 1);
        if (!sessionCheck) { // the user comes back to the Convert screen while the conversion runs: its resume starts the check
            SignedIn.waitFor(() -> {
                String status = CurrentUserKt.getUserPreferences().getString("prefsKeyConvertStatus", "{}");
                return status.contains("\"command\":\"cmd") && !status.contains("\"finished\":true");
            });
            screen.pause().resume();
        }
        android.app.DownloadManager dm = app.getSystemService(android.app.DownloadManager.class);
        SignedIn.waitFor(() -> {
            if (shadowOf(dm).getRequestCount() > 0 || !sessionCheck) return shadowOf(dm).getRequestCount() > 0;
            boolean[] done = new boolean[1];
            CompanyPickerAndFontNamesKt.checkForPendingImportsAndConversions(main, new Continuation<Unit>() {
                public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
                public void resumeWith(Object result) { done[0] = true; }
            });
            SignedIn.waitFor(() -> done[0]);
            return shadowOf(dm).getRequestCount() > 0;
        });
        return shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
    }
}
