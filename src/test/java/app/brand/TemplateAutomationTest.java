package app.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.BusinessOnboardingProgressActivity;
import com.dorderio.app.activity.TemplateAutomationActivity;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.model.Placeholder;
import com.dorderio.app.utilities.ActiveCompanyKt;
import com.dorderio.app.widget.progressFab.ProgressFab;
import com.dorderio.presentations.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class TemplateAutomationTest {

    /** Job 13: automating the business card template (as its template's "automate" action starts it) reads the
     *  template's placeholders from the server and shows a field for each on its page; filling them in and tapping
     *  the button submits the automation, which makes the user a design of the template with those values; its result
     *  comes back on the automation's socket channel and opens that design in the editor. */
    @Test
    public void businessCardAutomationAsksForItsPlaceholders() throws Exception {
        SignedIn.signUp("automate@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateAutomationActivity.class)
                .putExtra("argTemplateId", 5007L).putExtra("argCampaignId", "20").putExtra("text", "Print");
        TemplateAutomationActivity automation = Robolectric.buildActivity(TemplateAutomationActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> automation.findViewById(R.id.llPlaceholders) != null
                && ((LinearLayout) automation.findViewById(R.id.llPlaceholders)).getChildCount() == 3);

        List<String> keys = new ArrayList<>();
        for (Placeholder p : automation.getPlaceholders(0)) keys.add(p.getConfig().getKey());
        assertEquals(Arrays.asList("company_name", "email", "phone"), keys);

        LinearLayout fields = automation.findViewById(R.id.llPlaceholders);
        assertEquals("Company name", ((EditText) fields.getChildAt(0)).getHint().toString()); // its label, not its key
        String[] typed = {"Acme Bakery", "hello@acme.example", "555 0100"};
        for (int i = 0; i < typed.length; i++) ((EditText) fields.getChildAt(i)).setText(typed[i]);
        ((ProgressFab) automation.findViewById(R.id.progressFab)).getFab().performClick();

        String designs = "brand/companies/" + ActiveCompanyKt.userCompanyId() + "/designs";
        JSONObject[] made = new JSONObject[1];
        SignedIn.waitFor(() -> (made[0] = designOf(Stored.get(designs), 5007)) != null);
        JSONObject text = made[0].getJSONArray("pages").getJSONObject(0).getJSONObject("placeholders").getJSONObject("Text");
        assertEquals("Acme Bakery", text.getString("company_name"));
        assertEquals("hello@acme.example", text.getString("email"));
        assertEquals("555 0100", text.getString("phone"));

        // The automation's result reaches the app on its pending-designs socket: the screen ends its progress and
        // closes, and the design it made opens in the editor.
        Intent[] editor = new Intent[1];
        SignedIn.waitFor(() -> automation.isFinishing()
                && (editor[0] = shadowOf(automation).getNextStartedActivity()) != null);
        assertEquals(DesignEditorActivity.class.getName(), editor[0].getComponent().getClassName());
        assertEquals("auto_create", editor[0].getStringExtra("argAction"));
        assertEquals(made[0].getString("encoded_id"), new JSONObject(editor[0].getStringExtra("argProject")).getString("encoded_id"));
    }

    /** Job 13, a collection: the Print campaign's "Auto create" (as Create starts it: the campaign's id as text) asks
     *  for the placeholders of all its templates; submitting makes a design of each of its templates in one new
     *  folder, which My projects then opens. (The screen read the id as a number, got none, and closed at once.) */
    @Test
    public void printCollectionMakesItsDesigns() throws Exception {
        SignedIn.signUp("collection@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateAutomationActivity.class)
                .putExtra("argCampaignId", "20").putExtra("text", "Print");
        TemplateAutomationActivity automation = Robolectric.buildActivity(TemplateAutomationActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> automation.findViewById(R.id.llPlaceholders) != null
                && ((LinearLayout) automation.findViewById(R.id.llPlaceholders)).getChildCount() == 3);

        LinearLayout fields = automation.findViewById(R.id.llPlaceholders);
        for (int i = 0; i < 3; i++) ((EditText) fields.getChildAt(i)).setText("Acme " + i);
        ((ProgressFab) automation.findViewById(R.id.progressFab)).getFab().performClick();

        String designs = "brand/companies/" + ActiveCompanyKt.userCompanyId() + "/designs";
        List<Long> made = new ArrayList<>();
        SignedIn.waitFor(() -> {
            made.clear();
            for (long t = 5005; t <= 5007; t++) if (designOf(Stored.get(designs), t) != null) made.add(t);
            return made.size() == 3;
        });
        long folder = designOf(Stored.get(designs), 5005).getLong("folder");
        assertEquals(folder, designOf(Stored.get(designs), 5007).getLong("folder"));
        // Its result comes on the campaign's socket channel: the screen closes and My projects opens on that folder
        // (the folder's success was posted under another event than the one the screen waits for).
        Intent[] projects = new Intent[1];
        SignedIn.waitFor(() -> automation.isFinishing()
                && (projects[0] = shadowOf(automation).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), projects[0].getComponent().getClassName());
        assertEquals(folder, projects[0].getLongExtra("argFolderId", -1));
        // and the "Creating new content" notice, posted under the campaign's id, ends
        android.app.NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        SignedIn.waitFor(() -> shadowOf(manager).getNotification(20) == null);
    }

    /** A workspace customised from an industry (as a business upgrade push with that industry opens it): the screen
     *  asks for the industry's placeholders and shows a field for each (the stand-in answered 404 and the screen closed
     *  at once); submitting makes the user a workspace under the industry, named by the company name filled in, then
     *  shows the onboarding progress. */
    @Test
    public void industryWorkspaceIsCustomised() throws Exception {
        SignedIn.signUp("customise@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateAutomationActivity.class)
                .putExtra("argOnboardingWorkspaceForCustomization", "real-estate").putExtra("text", "Real estate");
        TemplateAutomationActivity automation = Robolectric.buildActivity(TemplateAutomationActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> automation.findViewById(R.id.llPlaceholders) != null
                && ((LinearLayout) automation.findViewById(R.id.llPlaceholders)).getChildCount() == 3);

        LinearLayout fields = automation.findViewById(R.id.llPlaceholders);
        assertEquals("Company name", ((EditText) fields.getChildAt(0)).getHint().toString()); // its label, not its key
        String[] typed = {"Acme Realty", "hello@acme.example", "555 0100"};
        for (int i = 0; i < typed.length; i++) ((EditText) fields.getChildAt(i)).setText(typed[i]);
        ((ProgressFab) automation.findViewById(R.id.progressFab)).getFab().performClick();

        Intent[] progress = new Intent[1];
        SignedIn.waitFor(() -> (progress[0] = shadowOf(automation).getNextStartedActivity()) != null
                && BusinessOnboardingProgressActivity.class.getName().equals(progress[0].getComponent().getClassName()));
        JSONObject workspace = new JSONArray(Stored.get("brand/companies").substring(4)).getJSONObject(0);
        assertEquals("Acme Realty", workspace.getString("name"));
        assertEquals(workspace.getLong("id"), progress[0].getLongExtra("argCompanyId", -1));
        assertEquals("real-estate", workspace.getJSONArray("parent_companies").getJSONObject(0).getString("domain"));

        // The progress screen counts up as the designs are made, then shows the workspace ready (it stayed at
        // "0 ready": the socket's progress went to a handler that tells no screen).
        BusinessOnboardingProgressActivity screen = Robolectric.buildActivity(BusinessOnboardingProgressActivity.class, progress[0]).setup().get();
        SignedIn.waitFor(() -> ((TextView) screen.findViewById(R.id.tvWorkspaceStatus)).getText().toString()
                .equals(screen.getString(R.string.your_workspace_is_ready)));
        assertNotEquals(screen.getString(R.string.preview_workspace_d_ready, 0), ((TextView) screen.findViewById(R.id.bPreview)).getText().toString());
        assertEquals(screen.getString(R.string.lets_start), ((TextView) screen.findViewById(R.id.bStart)).getText().toString());
    }

    /** The Refresh button showed at all times: it shows only when the placeholders could not be fetched. */
    @Test
    public void refreshStaysHiddenWhenThePlaceholdersLoad() throws Exception {
        SignedIn.signUp("refresh@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateAutomationActivity.class)
                .putExtra("argTemplateId", 5007L).putExtra("argCampaignId", "20").putExtra("text", "Print");
        TemplateAutomationActivity automation = Robolectric.buildActivity(TemplateAutomationActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> automation.findViewById(R.id.llPlaceholders) != null
                && ((LinearLayout) automation.findViewById(R.id.llPlaceholders)).getChildCount() == 3);
        assertEquals(View.GONE, automation.findViewById(R.id.bRefresh).getVisibility());
    }

    private static JSONObject designOf(String answer, long templateId) {
        try {
            JSONArray list = new JSONArray(answer.substring(4));
            for (int i = 0; i < list.length(); i++)
                if (list.getJSONObject(i).optLong("template") == templateId) return list.getJSONObject(i);
            return null;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
