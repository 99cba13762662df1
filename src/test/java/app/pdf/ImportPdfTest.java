package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.CreditPacksActivity;
import com.dorderio.app.activity.PdfImportActivity;
import com.dorderio.app.activity.PdfPasswordActivity;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.NotificationsActivity;
import com.dorderio.app.DrawerItem;
import com.dorderio.app.model.FileSource;
import com.dorderio.app.network.PdfImportService;
import com.dorderio.app.widget.FilePicker;
import com.dorderio.presentations.R;
import com.dorderio.server.ServerMain;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 15: the drawer's "+ PDF" opens the choice of a PDF to import (the main screen's PDF picker, as for
 * cmdShowPdfImportOptions); the picked PDF goes to the import, which the stand-in's config makes a paid tool
 * (pdf.free_imports off): with credits on in the config, the import checks the user's credit against the PDF's pages
 * and offers the credit packs when it falls short. A user with credit (given on the stand-in) imports it: its fonts
 * are checked, a missing one asks on the fonts screen, and the PDF is submitted into a new design (a
 * password-protected one: PdfPasswordTest).
 */
@RunWith(AppRunner.class)
public class ImportPdfTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * With credit (given on the stand-in) the picked PDF is imported: a font
     * it uses but does not embed is missing, the fonts screen asks, and "use as is" submits the PDF into a design.
     */
    @Test
    public void anImportIsPaidThenAsksForMissingFontsAndSubmits() throws Exception {
        String email = "import-" + System.nanoTime() + "@example.org";
        SignedIn.signUp(email);
        File pdf = pdf("flyer.pdf", null);
        SignedIn.waitFor(() -> ServerMain.giveCredits(email, 1)); // once the stand-in has the new user
        pickForImport(pdf);
        runImportService(1);
        Notification fonts = waitForNotification("Action required for flyer.pdf");
        Intent fontsScreen = shadowOf(fonts.contentIntent).getSavedIntent();
        assertEquals(PdfImportActivity.class.getName(), fontsScreen.getComponent().getClassName());
        // its button opens the fonts screen too (PdfImportReplaceFontsAction)
        Notification.Action replace = java.util.Arrays.stream(fonts.actions)
                .filter(a -> a.title.toString().equals(app.getString(R.string.replace_missing_fonts))).findFirst().get();
        assertEquals(fontsScreen.getComponent(), shadowOf(replace.actionIntent).getSavedIntent().getComponent());
        PdfImportActivity screen = Robolectric.buildActivity(PdfImportActivity.class, fontsScreen).setup().get();
        SignedIn.waitFor(() -> screen.findViewById(R.id.bSkip) != null);
        // its two choices are named on their buttons
        assertEquals("Use as is", ((TextView) screen.findViewById(R.id.bSkip)).getText().toString());
        assertEquals("Swap fonts", ((TextView) screen.findViewById(R.id.bSwap)).getText().toString());
        screen.findViewById(R.id.bSkip).performClick();

        online();
        runImportService(2);
        waitForNotification("Submitting flyer.pdf");

        // Job 20: the inbox tells the PDF is imported (once the server has it: the user pulls the list); its row opens the design.
        NotificationsActivity inbox = Robolectric.buildActivity(NotificationsActivity.class, new Intent(app, NotificationsActivity.class)).setup().get();
        long[] pulled = {System.currentTimeMillis()};
        SignedIn.waitFor(() -> {
            if (inbox.findViewById(R.id.tvNotification) != null && ((TextView) inbox.findViewById(R.id.tvNotification)).length() > 0) return true;
            if (System.currentTimeMillis() - pulled[0] > 1000) {
                pulled[0] = System.currentTimeMillis();
                inbox.onRefresh();
            }
            return false;
        });
        TextView row = inbox.findViewById(R.id.tvNotification);
        ClickableSpan[] links = ((Spanned) row.getText()).getSpans(0, row.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(row);
        SignedIn.waitFor(() -> shadowOf(inbox).peekNextStartedActivity() != null);
        assertEquals(DesignEditorActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The fonts screen's font file pick (request 9004, as a row's upload button asks for it): the picked TTF is loaded as a
     * typeface and handed to the upload (FileUploadService). The rows are only the PDF's unsafe fonts (present ones that
     * checkfonts pairs with an open-source equivalent; a missing one gets none) and the stand-in names no equivalent, so
     * the list holds just its help and the pick is delivered as the picker would.
     */
    @Test
    public void aPickedTtfIsLoadedAndUploaded() throws Exception {
        String email = "import-ttf-" + System.nanoTime() + "@example.org";
        SignedIn.signUp(email);
        File pdf = pdf("menu.pdf", null);
        SignedIn.waitFor(() -> ServerMain.giveCredits(email, 1));
        pickForImport(pdf);
        runImportService(1);
        Intent fontsScreen = shadowOf(waitForNotification("Action required for menu.pdf").contentIntent).getSavedIntent();
        PdfImportActivity screen = Robolectric.buildActivity(PdfImportActivity.class, fontsScreen).setup().get();
        File ttf = new File(app.getExternalFilesDir(null), "Brandon-Grotesque.ttf");
        try (java.io.InputStream font = app.getResources().openRawResource(R.font.nunito)) {
            java.nio.file.Files.copy(font, ttf.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(screen).callOnActivityResult(9004, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ttf)));
        Intent[] started = new Intent[1];
        SignedIn.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && "com.dorderio.app.network.FileUploadService".equals(started[0].getComponent().getClassName()));
        assertTrue(started[0].getStringExtra("item").endsWith(".ttf"));
    }

    /** The import's own credit check: one credit pays for ten pages, so an 11-page PDF with one credit is refused and the credit packs are offered. */
    @Test
    public void aPdfOfMorePagesThanTheCreditPaysIsRefused() throws Exception {
        String email = "import-pages-" + System.nanoTime() + "@example.org";
        SignedIn.signUp(email);
        online(); // the import waits for the device to be online
        assertTrue(ServerMain.giveCredits(email, 1));
        File pdf = new File(app.getExternalFilesDir(null), "catalogue.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= 11; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA, 18);
                    text.newLineAtOffset(72, 700);
                    text.showText("Page " + i);
                    text.endText();
                }
            }
            doc.save(pdf);
        }
        pickForImport(pdf);
        runImportService(1);

        Notification refused = waitForNotification("Oops you don't have enough credits to import this PDF");
        assertEquals(CreditPacksActivity.class.getName(),
                shadowOf(refused.actions[refused.actions.length - 1].actionIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A file that is not a PDF (a text file) picked for the import is refused as such: "Please select a PDF file", not
     *  "Unable to read selected PDF". */
    @Test
    public void aPickedFileThatIsNotAPdfAsksForAPdf() throws Exception {
        String email = "import-txt-" + System.nanoTime() + "@example.org";
        SignedIn.signUp(email);
        online(); // the import waits for the device to be online
        File notes = new File(app.getExternalFilesDir(null), "notes.txt");
        java.nio.file.Files.writeString(notes.toPath(), "Summer sale");
        SignedIn.waitFor(() -> ServerMain.giveCredits(email, 1));
        pickForImport(notes);
        runImportService(1);
        waitForNotification("Please select a PDF file");
    }

    static void online() {
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
    }

    /** A one-page PDF of text in a standard font and one it does not embed (missing), protected by [password] if given. */
    static File pdf(String name, String password) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            COSDictionary font = new COSDictionary();
            font.setItem(COSName.TYPE, COSName.FONT);
            font.setItem(COSName.SUBTYPE, COSName.TYPE1);
            font.setName(COSName.BASE_FONT, "Brandon-Grotesque");
            font.setName(COSName.ENCODING, "WinAnsiEncoding");
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                for (PDFont f : new PDFont[] {PDType1Font.HELVETICA_BOLD, password == null ? new PDType1Font(font) : PDType1Font.HELVETICA}) {
                    text.beginText();
                    text.setFont(f, 18);
                    text.newLineAtOffset(72, f == PDType1Font.HELVETICA_BOLD ? 700 : 660);
                    text.showText("Summer sale");
                    text.endText();
                }
            }
            if (password != null) doc.protect(new StandardProtectionPolicy("owner-" + password, password, new AccessPermission()));
            doc.save(file);
        }
        return file;
    }

    /** Signs in to the main screen, opens "+ PDF" and picks [pdf] from the device's files. */
    static MainActivity pickForImport(File pdf) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ComponentName documents = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(documents);
        IntentFilter openDocument = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        openDocument.addCategory(Intent.CATEGORY_OPENABLE);
        openDocument.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            openDocument.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(documents, openDocument);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).setup().get();
        main.requestItem(DrawerItem.IMPORT_PDF);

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
        assertEquals("application/pdf", pick.intent.getType());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        return main;
    }

    /** Runs the import service's next start, as the system would. */
    static void runImportService(int startId) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        SignedIn.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && PdfImportService.class.getName().equals(started[0].getComponent().getClassName()));
        Robolectric.buildService(PdfImportService.class, started[0]).create().startCommand(0, startId);
    }

    /** The import's notification whose title or text is [text], once it shows (the app's clock runs on meanwhile, as the device's). */
    static Notification waitForNotification(String text) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        StringBuilder shown = new StringBuilder();
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown.setLength(0);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        || text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                    return n;
                shown.append(" [").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                        .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("]");
            }
        }
        throw new AssertionError("no notification " + text + ";" + shown);
    }

    private static <T> T find(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }
}
