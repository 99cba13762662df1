/*
 * Robolectric tests of the Convert tab's split and merge flows, run on PDFs that PDFBox writes
 * into the app's external files directory. Each test signs up a new user and stores PDF paths or
 * links as a JSON array under prefsKeyPdfUrls. It then opens MainActivity, either posting a
 * conversion event or starting it with a Convert drawer intent that carries the PDF ("item") and
 * the action ("argAction"). Split tests check the toast or the page picker. Merge tests check the
 * selection order in UserPdfs, the intent sent to PdfMergeService and, at the end, the pages of
 * the merged download. The two pdf helpers write the fixture files.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.BottomTab;
import com.dorderio.app.DrawerItem;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.ConvertFiles;
import com.dorderio.app.fragments.UserPdfs;
import com.dorderio.app.model.ConversionStatus;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.FileAction;
import com.dorderio.app.network.PdfMergeService;
import com.dorderio.presentations.R;
import com.dorderio.app.utilities.CurrentUserKt;
import com.dorderio.app.widget.ProjectPagesPicker;
import java.io.File;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A PDF uploaded for "Split PDF" is split once its upload reports back on the Convert tab (ExecuteCallback, with the
 * pages read from the PDF): a PDF of one page is not split, the user is told why; one of more pages offers its pages.
 */
@RunWith(AppRunner.class)
public class ConvertActionTest {

    /**
     * Shared by the tests and the pdf helpers; each helper writes its files under this
     * application's external files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aOnePagePdfIsNotSplit() throws Exception {
        // The nanoTime suffix gives every run a new address, so each sign-up is a new user.
        SignedIn.signUp("split-" + System.nanoTime() + "@example.org");
        String url = pdf("one.pdf", 1);
        // The stored list is a JSON array holding the one path, for example ["…/one.pdf"], so the
        // Convert tab knows this PDF as the user's.
        CurrentUserKt.getUserPreferences().edit().putString("prefsKeyPdfUrls", "[\"" + url + "\"]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).setup().get();
        main.showTab(BottomTab.CONVERT);
        // The event is posted only once a ConvertFiles fragment in the activity has a view.
        SignedIn.waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ConvertFiles && f.getView() != null));

        // The status names the same stored path and the SPLIT_PDF action, so the split runs on a
        // one-page PDF and ends in the toast checked below.
        new Event("cmdPdfConvertSuccess", new ConversionStatus("cmdPdfConvertSuccess", url, 0, 100, false, false,
                "Action required for one.pdf", FileAction.SPLIT_PDF, null, null, null, null, null, null)).postDelayed(0L);
        SignedIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A one-page PDF gives no split: the user sees this message instead of a page picker.
        assertEquals("PDF has only one page and cannot be split", ShadowToast.getTextOfLatestToast());
    }

    /** The "action required" notification opens the Convert tab for its PDF and action (executeUrl). */
    @Test
    public void theNotificationRunsItsActionOnItsPdf() throws Exception {
        SignedIn.signUp("split-" + System.nanoTime() + "@example.org");
        String url = pdf("one.pdf", 1);
        CurrentUserKt.getUserPreferences().edit().putString("prefsKeyPdfUrls", "[\"" + url + "\"]").commit();
        // The intent is built from the Convert drawer item, then pointed at MainActivity with the
        // PDF path and the action name, as the notification's intent carries them.
        Intent convert = DrawerItem.CONVERT.createIntent().setClass(app, MainActivity.class)
                .putExtra("item", url).putExtra("argAction", "SPLIT_PDF");
        // Only the toast is checked here, so the controller is not kept.
        Robolectric.buildActivity(MainActivity.class, convert).setup();
        SignedIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PDF has only one page and cannot be split", ShadowToast.getTextOfLatestToast());
    }

    /** A PDF of three pages (as shared into the app) is split: the page picker offers its three pages. */
    @Test
    public void aThreePagePdfOffersItsPages() throws Exception {
        SignedIn.signUp("split-" + System.nanoTime() + "@example.org");
        // The split writes each page to a file, which the loop at the end reads back; these
        // storage permissions are granted before it starts.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        String url = pdf("three.pdf", 3);
        CurrentUserKt.getUserPreferences().edit().putString("prefsKeyPdfUrls", "[\"" + url + "\"]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, DrawerItem.CONVERT.createIntent().setClass(app, MainActivity.class)
                .putExtra("item", url).putExtra("argAction", "SPLIT_PDF")).setup().get();
        ProjectPagesPicker[] picker = new ProjectPagesPicker[1];
        // A one-element array lets the lambda hand the found picker back, because a local captured
        // by a lambda must be effectively final.
        SignedIn.waitFor(() -> (picker[0] = (ProjectPagesPicker) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProjectPagesPicker).findFirst().orElse(null)) != null);
        SignedIn.waitFor(() -> picker[0].getItems().size() == 3);
        assertNull(ShadowToast.getTextOfLatestToast());
        androidx.recyclerview.widget.RecyclerView rv = picker[0].getRecyclerView();
        // Idling the main looper lets the RecyclerView lay out its rows, so the child count
        // reflects the three items.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, rv.getChildCount());
        // Each page of the split project must exist as a file at its path; the message names the
        // missing path.
        for (com.dorderio.app.model.Page page : picker[0].getProject().getPages())
            assertTrue(page.getPath(), new File(page.getPath()).exists());
    }

    /**
     * Merge PDFs on a shared PDF: the list of the user's PDFs on the device (both) opens with it selected; the other
     * one tapped, Merge hands both to the merge service.
     */
    @Test
    public void aSharedPdfIsMergedWithTheUsersOther() throws Exception {
        SignedIn.signUp("merge-" + System.nanoTime() + "@example.org");
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // two.pdf has 2 pages and three.pdf has 3. The preference lists three before two.
        String two = pdf("two.pdf", 2), three = pdf("three.pdf", 3);
        CurrentUserKt.getUserPreferences().edit().putString("prefsKeyPdfUrls", "[\"" + three + "\",\"" + two + "\"]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, DrawerItem.CONVERT.createIntent().setClass(app, MainActivity.class)
                .putExtra("item", three).putExtra("argAction", "MERGE_PDF")).setup().get();
        UserPdfs[] list = new UserPdfs[1];
        SignedIn.waitFor(() -> (list[0] = (UserPdfs) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserPdfs).findFirst().orElse(null)) != null && !list[0].isDataExpired(list[0].getCurrentDataKey())
                && list[0].getItems().size() == 2);
        // The shared PDF arrives already chosen: the item at position 0 carries selection number
        // 1.
        assertEquals(1, list[0].getSelectionNumber(0).intValue());
        androidx.recyclerview.widget.RecyclerView rv = list[0].getRecyclerView();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.widget.TextView title = rv.getChildAt(i).findViewById(R.id.tvTitle);
            // The row is found by its title prefix rather than its position, so the tap does not
            // depend on the list's order.
            if (title != null && title.getText().toString().startsWith("two.pdf")) rv.getChildAt(i).performClick();
        }
        // The tapped PDF becomes the second selection, so a number shows at position 1.
        SignedIn.waitFor(() -> list[0].getSelectionNumber(1) != null);
        // The Merge menu item is sent straight through the action mode callback, as a tap on it in
        // the action bar would be.
        list[0].onActionItemClicked(list[0].getActionMode(), list[0].getActionMode().getMenu().findItem(R.id.merge));
        Intent[] merge = new Intent[1];
        SignedIn.waitFor(() -> (merge[0] = shadowOf(app).getNextStartedService()) != null
                && PdfMergeService.class.getName().equals(merge[0].getComponent().getClassName()));
        String projects = merge[0].getStringExtra("PROJECTS");
        // The PROJECTS extra must name three before two, matching the order in which they were
        // selected.
        assertTrue(projects, projects.indexOf(three) >= 0 && projects.indexOf(two) > projects.indexOf(three));
    }

    /**
     * A merge of two PDFs the user uploaded before (their links, whose pings answer together, so both are uploaded
     * again at once) holds every page of both, in the order chosen, and its notifications end with its result.
     */
    @Test
    public void aMergeHoldsEveryPageInOrderAndEndsWithItsResult() throws Exception {
        SignedIn.signUp("merge-" + System.nanoTime() + "@example.org");
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ImportPdfTest.online();
        // Both links point under the test server's "gone/" path, and each is mapped to a local
        // file and a display name by the keys below.
        String server = System.getProperty("dorderio.server.url"), two = server + "gone/two.pdf", three = server + "gone/three.pdf";
        // Widths of 200 and 300 points tell the two files' pages apart in the merged result.
        CurrentUserKt.getUserPreferences().edit().putString("prefsKeyPdfUrls", "[\"" + three + "\",\"" + two + "\"]")
                .putString("prefsKeyPdfFilePathForUrl_" + two, pdf("two.pdf", 2, 200)).putString("prefsKeyNameForUrl_" + two, "two.pdf")
                .putString("prefsKeyPdfFilePathForUrl_" + three, pdf("three.pdf", 3, 300)).putString("prefsKeyNameForUrl_" + three, "three.pdf").commit();
        // This time two is the shared PDF, so it is selected first and three is tapped second. The
        // merge order is therefore two, then three.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, DrawerItem.CONVERT.createIntent().setClass(app, MainActivity.class)
                .putExtra("item", two).putExtra("argAction", "MERGE_PDF")).setup().get();
        UserPdfs[] list = new UserPdfs[1];
        SignedIn.waitFor(() -> (list[0] = (UserPdfs) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserPdfs).findFirst().orElse(null)) != null && !list[0].isDataExpired(list[0].getCurrentDataKey())
                && list[0].getItems().size() == 2);
        androidx.recyclerview.widget.RecyclerView rv = list[0].getRecyclerView();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.widget.TextView title = rv.getChildAt(i).findViewById(R.id.tvTitle);
            if (title != null && title.getText().toString().startsWith("three.pdf")) rv.getChildAt(i).performClick();
        }
        SignedIn.waitFor(() -> list[0].getSelectionNumber(1) != null);
        list[0].onActionItemClicked(list[0].getActionMode(), list[0].getActionMode().getMenu().findItem(R.id.merge));
        Intent[] started = new Intent[1];
        SignedIn.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && PdfMergeService.class.getName().equals(started[0].getComponent().getClassName()));
        // The service is created by hand and given start id 1; later starts continue from 2.
        org.robolectric.android.controller.ServiceController<PdfMergeService> service =
                Robolectric.buildService(PdfMergeService.class, started[0]).create().startCommand(0, 1);
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        // The first notification tells the user the merge result will follow.
        SignedIn.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence(
                android.app.Notification.EXTRA_TEXT)).equals(app.getString(R.string.we_will_tell_you_when_its_ready))));

        // the result is found among the in-app notifications; the app's next starts reach the merge service, as on a device
        boolean[] done = new boolean[1];
        // The Kotlin suspend function is called from Java with a hand-made Continuation, whose
        // resumeWith marks it finished whether it succeeded or failed.
        com.dorderio.app.utilities.CompanyPickerAndFontNamesKt.checkForPendingImportsAndConversions(main, new kotlin.coroutines.Continuation<kotlin.Unit>() {
            public kotlin.coroutines.CoroutineContext getContext() { return kotlin.coroutines.EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object result) { done[0] = true; }
        });
        SignedIn.waitFor(() -> done[0]);
        android.app.DownloadManager dm = app.getSystemService(android.app.DownloadManager.class);
        // Start ids count on from 2, because 1 went to the first start.
        int[] startId = {2};
        SignedIn.waitFor(() -> {
            // Each newly started PdfMergeService intent is routed into the same service instance,
            // as the system would do on a device.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                if (PdfMergeService.class.getName().equals(next.getComponent().getClassName())) service.withIntent(next).startCommand(0, startId[0]++);
            // The merge has finished once exactly one download has been requested and no
            // notification titled with merge_pdfs remains.
            return shadowOf(dm).getRequestCount() == 1 && shadowOf(nm).getAllNotifications().stream().noneMatch(n ->
                    app.getString(R.string.merge_pdfs).equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))));
        });
        // The last request's URI is read through java.net.URL and loaded with PDFBox.
        android.app.DownloadManager.Request download = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        try (PDDocument merged = PDDocument.load(new java.net.URL(shadowOf(download).getUri().toString()).openStream())) {
            // The merged file holds 2 + 3 = 5 pages.
            assertEquals(5, merged.getNumberOfPages());
            // Pages 0 and 1 come from two (200 wide), and pages 2 to 4 from three (300 wide).
            for (int i = 0; i < 5; i++) // two's two pages (200 wide), then three's three (300 wide)
                assertEquals(i < 2 ? 200 : 300, (int) merged.getPage(i).getMediaBox().getWidth());
        }
    }

    /** A PDF of [pages] pages [width] points wide on the device, by its path. */
    private String pdf(String name, int pages, int width) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        try (PDDocument doc = new PDDocument()) {
            // Each page is width by 400 points, for example 200 × 400 for two.pdf above.
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage(new PDRectangle(width, 400)));
            doc.save(file);
        }
        // The tests store this local path in the PDF list as the PDF's url.
        return file.getPath();
    }

    /** A PDF of [pages] A4 pages on the device, by its path. */
    private String pdf(String name, int pages) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        try (PDDocument doc = new PDDocument()) {
            // Every page is A4, so the split tests depend only on the page count.
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(file);
        }
        return file.getPath();
    }
}
