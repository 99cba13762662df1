package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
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

@RunWith(AppRunner.class)
public class ExportTest {

    /** Share in the editor opens the export of the design with its page; renaming the design there is stored. */
    @Test
    public void exportOpensWithThePageAndRenamesTheDesign() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("export.rename@example.test", "menu card");
        EditorFlow.pageLoaded(editor);
        editor.done();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, EditorFlow.nextStarted(ExportActivity.class)).setup().get();
        assertEquals(1, export.project.getPages().size());

        EditText name = export.findViewById(R.id.etProjectName);
        assertEquals("menu card", name.getText().toString());
        name.requestFocus();
        name.setText("Dinner menu");
        name.clearFocus();
        String id = editor.getProject().getEncodedId();
        EditorFlow.await(() -> {
            try {
                return StandIn.design(id).getString("name").equals("Dinner menu");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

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
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.ShareActivity";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "org.example.chat";
        chat.nonLocalizedLabel = "Chat";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(Format.JPG.getMimeType()), chat);

        EditorFlow.signUp("export.share@example.test");
        JSONObject design = StandIn.createDesignFromTemplate("sale post", 5001);
        RedirectTarget.OPEN_EDITOR.invoke(RuntimeEnvironment.getApplication(), design.getString("encoded_id"), null);
        DesignEditorActivity editor = Robolectric.buildActivity(DesignEditorActivity.class, EditorFlow.nextStarted(DesignEditorActivity.class)).setup().get();
        EditorFlow.pageLoaded(editor);
        editor.done();
        Intent intent = EditorFlow.nextStarted(ExportActivity.class);
        intent.removeExtra("argRestrictions");
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        EditorFlow.await(() -> export.findViewById(R.id.llShareItems) != null);

        LinearLayout apps = export.findViewById(R.id.llShareItems);
        View picked = null;
        for (int i = 0; i < apps.getChildCount(); i++)
            if (((TextView) apps.getChildAt(i)).getText().toString().equals("Chat")) picked = apps.getChildAt(i);
        assertNotNull("Chat is listed", picked);
        picked.performClick();
        Intent[] started = new Intent[1];
        EditorFlow.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals("org.example.chat", started[0].getStringExtra("share_to_package"));
        assertEquals(Format.JPG.ordinal(), started[0].getIntExtra("format", -1));
    }
}
