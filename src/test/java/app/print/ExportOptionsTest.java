package app.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.editor.EditorFlow;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.app.network.DownloadProjectService;
import com.dorderio.app.network.Format;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class ExportOptionsTest {

    /**
     * The download of a design shows its main actions, a download in each format it can be exported in;
     * Download as PDF starts the download service in PDF for the design's page, which hands the file to the
     * download manager and leaves none of its own notifications up (its "Loading" placeholder and the file's
     * "Processing" one stayed while Robolectric's services kept the notification of a former foreground id).
     */
    @Test
    public void exportOptionsShowFormatsAndStartAnExport() throws Exception {
        // The device is online: Robolectric's default network claims no internet, and Download checks it.
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        DesignEditorActivity editor = EditorFlow.openDesign("export.options@example.test", "menu card");
        EditorFlow.pageLoaded(editor);
        editor.performSaveAction(DesignEditorActivity.ActionOnSave.DOWNLOAD, false);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, EditorFlow.nextStarted(ExportActivity.class)).setup().get();
        EditorFlow.await(() -> export.findViewById(R.id.llMainActions) != null);
        LinearLayout actions = export.findViewById(R.id.llMainActions);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < actions.getChildCount(); i++) shown.append(((TextView) actions.getChildAt(i)).getText()).append(", ");
        assertEquals("Download as JPG, Download as PNG, Download as PDF, ", shown.toString());

        // With no page selected nothing is exported and the screen stays (it started a download of no pages, which the
        // download service dropped), as the first commit's export of a PDF (ExportRawPdf) does.
        export.getSelectedPages().clear();
        export.notifyPagesSelected();
        shadowOf(Looper.getMainLooper()).idle();
        actions.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(export.isFinishing());
        export.getSelectedPages().add(0);
        export.notifyPagesSelected();
        shadowOf(Looper.getMainLooper()).idle();

        actions.getChildAt(2).performClick();
        Intent[] started = new Intent[1];
        EditorFlow.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(Format.PDF.ordinal(), started[0].getIntExtra("format", -1));
        assertArrayEquals(new int[] {0}, started[0].getIntArrayExtra("pages"));

        Robolectric.buildService(DownloadProjectService.class, started[0]).create().startCommand(0, 1);
        android.app.DownloadManager dm = RuntimeEnvironment.getApplication().getSystemService(android.app.DownloadManager.class);
        EditorFlow.await(() -> shadowOf(dm).getRequestCount() == 1);
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        EditorFlow.await(() -> nm.getActiveNotifications().length == 0);
    }
}
