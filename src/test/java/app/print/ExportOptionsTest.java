package app.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import app.editor.EditorFlow;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.app.network.Format;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class ExportOptionsTest {

    /**
     * The export of a design shows its options with the formats it can be exported in; Download in PDF starts
     * the download service in PDF for the design's page.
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
        editor.done();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, EditorFlow.nextStarted(ExportActivity.class)).setup().get();
        EditorFlow.await(() -> export.findViewById(R.id.rgFormat) != null);
        RadioGroup formats = export.findViewById(R.id.rgFormat);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < formats.getChildCount(); i++) shown.append(((RadioButton) formats.getChildAt(i)).getText()).append(' ');
        assertEquals("JPG PNG PDF ", shown.toString());

        formats.getChildAt(2).performClick();
        export.findViewById(R.id.bDownload).performClick();
        Intent[] started = new Intent[1];
        EditorFlow.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(Format.PDF.ordinal(), started[0].getIntExtra("format", -1));
        assertArrayEquals(new int[] {0}, started[0].getIntArrayExtra("pages"));
    }
}
