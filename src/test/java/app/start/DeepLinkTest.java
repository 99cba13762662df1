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
import com.dorderio.app.fragments.create.Formats;
import com.dorderio.core.base.DrawerItemSpec;
import androidx.fragment.app.Fragment;
import java.util.List;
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

    /** A format's link opens the templates at that format's tab (the poster's, 202), and they stay there once loaded. */
    @Test
    public void formatLinkOpensItsFormat() {
        SignedIn.signUp("format-" + System.nanoTime() + "@example.org");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open("https://app.example/create/poster/format/202/")).setup().get();
        SignedIn.waitFor(() -> "202".equals(shownFormat(main.getSupportFragmentManager().getFragments())));
        long end = System.currentTimeMillis() + 3000;
        SignedIn.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("202", shownFormat(main.getSupportFragmentManager().getFragments()));
    }

    /** The id of the format whose page the print category's format pager has selected, among [fragments] or their children. */
    private static String shownFormat(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof Formats && f.isAdded() && ((Formats) f).getFormat() != null && "print".equals(((Formats) f).getFormat().getKey())
                    && !((Formats) f).getFormats().isEmpty())
                return ((Formats) f).getFormats().get(((Formats) f).getViewPager().getCurrentItem()).getId();
            String inner = f.isAdded() ? shownFormat(f.getChildFragmentManager().getFragments()) : null;
            if (inner != null) return inner;
        }
        return null;
    }
}
