/*
 * Checks that both legal links open the app's web screen. The sign-up screen's terms link is
 * clicked through its span, and the page it loads is then fetched from the server and read. The
 * drawer's privacy entry is checked only by the address it passes in the started intent.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.DrawerItem;
import com.dorderio.app.activity.WebContainerActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.RegisterActivity;
import com.dorderio.app.utilities.AppInfo;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class LegalTest {

    /** Job 22: the terms link of the sign-up screen opens the terms of service on the server (a page with its title) in the app's web screen. */
    @Test
    public void termsLinkOpensTheTerms() throws java.io.IOException {
        // No account is created first; the sign-up screen gets only an address in its item extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("item", "terms@example.org");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        TextView terms = register.findViewById(R.id.tvTerms);
        Spanned text = (Spanned) terms.getText();
        // Calls onClick on the first clickable span directly, so no touch position is needed; this
        // relies on that span being the terms link.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);

        Intent web = shadowOf(register).getNextStartedActivity();
        assertEquals(WebContainerActivity.class.getName(), web.getComponent().getClassName());
        WebContainerActivity page = Robolectric.buildActivity(WebContainerActivity.class, web).setup().get();
        SignedIn.waitFor(() -> page.findViewById(R.id.wv) != null);
        WebView view = page.findViewById(R.id.wv);
        // Robolectric's WebView only records the last URL it was asked to load and fetches
        // nothing, so the test fetches the page itself below.
        assertEquals(AppInfo.INSTANCE.termsOfServiceUrl(), shadowOf(view).getLastLoadedUrl());
        // The server serves the page the app opens.
        String html = new String(new java.net.URL(shadowOf(view).getLastLoadedUrl()).openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        org.junit.Assert.assertTrue(html.contains("<h1>Terms of Service</h1>"));
    }

    /** Job 22: the drawer's "Privacy policy" opens the policy on the server in the app's web screen (no browser needed). */
    @Test
    public void drawerPrivacyOpensThePolicy() {
        SignedIn.signUp("privacy-" + System.nanoTime() + "@example.org");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).setup().get();
        main.requestItem(DrawerItem.PRIVACY);
        Intent[] web = {null};
        // Drains started activities and keeps only the first one that targets
        // WebContainerActivity, so other screens started by the main screen are skipped.
        SignedIn.waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && WebContainerActivity.class.getName().equals(next.getComponent().getClassName())) web[0] = next;
            return web[0] != null;
        });
        // The address goes to the web screen in its text extra, so the test compares that extra
        // and does not build the screen.
        assertEquals(AppInfo.INSTANCE.privacyPolicyUrl(), web[0].getStringExtra("text"));
    }
}
