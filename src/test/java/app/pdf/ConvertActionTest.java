package app.pdf;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.BottomTab;
import com.dorderio.app.DrawerItem;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.ConvertFiles;
import com.dorderio.app.model.ConversionStatus;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.FileAction;
import com.dorderio.app.utilities.CurrentUserKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A PDF uploaded for "Split PDF" is split once its upload reports back on the Convert tab (ExecuteCallback): a PDF
 * of one page is not split, the user is told why.
 */
@RunWith(AppRunner.class)
public class ConvertActionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aOnePagePdfIsNotSplit() {
        SignedIn.signUp("split-" + System.nanoTime() + "@example.org");
        String url = "content://device.files/one.pdf";
        CurrentUserKt.getUserPreferences().edit().putString("prefsKeyPdfUrls", "[\"" + url + "\"]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).setup().get();
        main.showTab(BottomTab.CONVERT);
        SignedIn.waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ConvertFiles && f.getView() != null));

        new Event("cmdPdfConvertSuccess", new ConversionStatus("cmdPdfConvertSuccess", url, 0, 100, false, false,
                "Action required for one.pdf", FileAction.SPLIT_PDF, null, null, null, null, null, null)).postDelayed(0L);
        SignedIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PDF has only one page and cannot be split", ShadowToast.getTextOfLatestToast());
    }

    /** The "action required" notification opens the Convert tab for its PDF and action (executeUrl). */
    @Test
    public void theNotificationRunsItsActionOnItsPdf() {
        SignedIn.signUp("split-" + System.nanoTime() + "@example.org");
        String url = "content://device.files/one.pdf";
        CurrentUserKt.getUserPreferences().edit().putString("prefsKeyPdfUrls", "[\"" + url + "\"]").commit();
        Intent convert = DrawerItem.CONVERT.createIntent().setClass(app, MainActivity.class)
                .putExtra("item", url).putExtra("argAction", "SPLIT_PDF");
        Robolectric.buildActivity(MainActivity.class, convert).setup();
        SignedIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PDF has only one page and cannot be split", ShadowToast.getTextOfLatestToast());
    }
}
