package app.brand;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.TemplateAutomationActivity;
import com.dorderio.app.model.Placeholder;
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

    /** Job 13: automating the business card template (as its template's "automate" action starts it) asks for the
     *  template's placeholders, and finishing it has the server make a design of the template with what was typed. */
    @Test
    public void businessCardAutomationMakesADesign() throws Exception {
        SignedIn.signUp("automate@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateAutomationActivity.class)
                .putExtra("argTemplateId", 5007L).putExtra("argCampaignId", 20L).putExtra("text", "Print");
        TemplateAutomationActivity automation = Robolectric.buildActivity(TemplateAutomationActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> automation.findViewById(R.id.llPlaceholders) != null
                && ((LinearLayout) automation.findViewById(R.id.llPlaceholders)).getChildCount() == 3);

        List<String> keys = new ArrayList<>();
        for (Placeholder p : automation.getPlaceholders(0)) keys.add(p.getConfig().getKey());
        assertEquals(Arrays.asList("company_name", "email", "phone"), keys);
        LinearLayout fields = automation.findViewById(R.id.llPlaceholders);
        String[] typed = {"Acme", "hello@acme.example", "555 0100"};
        for (int i = 0; i < typed.length; i++) ((EditText) fields.getChildAt(i)).setText(typed[i]);
        automation.findViewById(R.id.progressFab).performClick();

        SignedIn.waitFor(() -> Stored.get("brand/companies/1/designs").contains("Simple business card"));
        JSONObject design = new JSONArray(Stored.get("brand/companies/1/designs").substring(4)).getJSONObject(0);
        JSONObject text = design.getJSONArray("pages").getJSONObject(0).getJSONObject("placeholders").getJSONObject("Text");
        assertEquals("Acme", text.getString("company_name"));
        assertEquals("555 0100", text.getString("phone"));
    }
}
