package app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import com.dorderio.app.DrawerItem;
import com.dorderio.app.LandingActivity;
import com.dorderio.app.RedirectActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.core.base.DrawerItemSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class DeepLinkTest {

    private static Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setClass(RuntimeEnvironment.getApplication(), RedirectActivity.class);
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, view).setup().get();
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = shadowOf(redirect).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A web link to the templates opens the main screen on the tab that holds them in this build (a micro app: More); signed out, it waits behind sign-in. A format's link opens that format. */
    @Test
    public void templatesLinkOpensTheirTabAfterSignIn() {
        Intent signedOut = open("https://app.example/create/templates");
        assertEquals(LandingActivity.class.getName(), signedOut.getComponent().getClassName());

        SignedIn.signUp("link-" + System.nanoTime() + "@example.org");
        Intent signedIn = open("https://app.example/create/templates");
        assertEquals(MainActivity.class.getName(), signedIn.getComponent().getClassName());
        assertEquals(DrawerItem.MORE.ordinal(), signedIn.getIntExtra(DrawerItemSpec.EXTRA_DRAWER_ITEM, -1));
        assertTrue((signedIn.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // A link to a format opens the templates tab with the stand-in's formats fetched, that format's page among them.
        Intent toMain = open("https://app.example/create/instagram/format/101/");
        assertEquals("101", toMain.getStringExtra("argFormatToOpen"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        android.view.View tabs = main.findViewById(com.dorderio.presentations.R.id.tl);
        SignedIn.waitFor(() -> app.create.HomeTest.texts(tabs).contains("social media")
                && app.create.HomeTest.texts(main.findViewById(com.dorderio.presentations.R.id.vp)).contains("instagram post"));
    }
}
