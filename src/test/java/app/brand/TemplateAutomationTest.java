package app.brand;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.LinearLayout;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.TemplateAutomationActivity;
import com.dorderio.app.model.Placeholder;
import com.dorderio.presentations.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class TemplateAutomationTest {

    /** Job 13: automating the business card template (as its template's "automate" action starts it) reads the
     *  template's placeholders from the server and shows a field for each on its page. */
    @Test
    public void businessCardAutomationAsksForItsPlaceholders() {
        SignedIn.signUp("automate@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateAutomationActivity.class)
                .putExtra("argTemplateId", 5007L).putExtra("argCampaignId", 20L).putExtra("text", "Print");
        TemplateAutomationActivity automation = Robolectric.buildActivity(TemplateAutomationActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> automation.findViewById(R.id.llPlaceholders) != null
                && ((LinearLayout) automation.findViewById(R.id.llPlaceholders)).getChildCount() == 3);

        List<String> keys = new ArrayList<>();
        for (Placeholder p : automation.getPlaceholders(0)) keys.add(p.getConfig().getKey());
        assertEquals(Arrays.asList("company_name", "email", "phone"), keys);
    }
}
