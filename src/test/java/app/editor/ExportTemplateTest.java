package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.app.network.Format;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.presentations.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The export of a design made from a template (its own class: a second editor in one process opens no export). */
@RunWith(AppRunner.class)
public class ExportTemplateTest {

    /**
     * Faults found: the export of a design made from a template, opened without the template's permissions (as
     * My projects opened it), fetched them and listed its pages again without making its options (reloadItems
     * never called setItems); and Share listed no apps (ExportOptionsShare was out of the build). Now the options
     * show, and a tap on an app that takes JPG files exports the page for that app.
     */
    @Test
    public void templateDesignShowsItsOptionsAndSharesToThePickedApp() throws Exception {
        // The device is online: Robolectric's default network claims no internet, and the export checks it.
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        // A chat app that takes JPG files is installed.
        android.content.ComponentName chat = new android.content.ComponentName("org.example.chat", "org.example.chat.ShareActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(Format.JPG.getMimeType());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chat, filter);

        EditorFlow.signUp("export.share@example.test");
        JSONObject design = StandIn.createDesignFromTemplate("sale post", 5001);
        RedirectTarget.OPEN_EDITOR.invoke(RuntimeEnvironment.getApplication(), design.getString("encoded_id"), null);
        ActivityController<DesignEditorActivity> shown = Robolectric.buildActivity(DesignEditorActivity.class, EditorFlow.nextStarted(DesignEditorActivity.class)).setup();
        DesignEditorActivity editor = shown.get();
        EditorFlow.pageLoaded(editor);
        editor.done();
        Intent intent = EditorFlow.nextStarted(ExportActivity.class);
        intent.removeExtra("argRestrictions");
        ActivityController<ExportActivity> exporting = Robolectric.buildActivity(ExportActivity.class, intent).setup();
        ExportActivity export = exporting.get();
        EditorFlow.await(() -> export.findViewById(R.id.llShareItems) != null);

        LinearLayout apps = export.findViewById(R.id.llShareItems);
        View picked = null;
        for (int i = 0; i < apps.getChildCount(); i++)
            if (((TextView) apps.getChildAt(i)).getText().toString().contains("org.example.chat")) picked = apps.getChildAt(i);
        assertNotNull("the chat app is listed", picked);
        picked.performClick();
        Intent[] started = new Intent[1];
        EditorFlow.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals("org.example.chat", started[0].getStringExtra("share_to_package"));
        assertEquals(Format.JPG.ordinal(), started[0].getIntExtra("format", -1));
        exporting.pause().stop().destroy();
        shown.pause().stop().destroy();
    }
}
