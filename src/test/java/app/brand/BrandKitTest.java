package app.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.SetupBrandKitActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.library.BrandKit;
import com.dorderio.app.fragments.library.BrandKitColors;
import com.dorderio.app.fragments.library.BrandKitElementsWithPlaceholders;
import com.dorderio.core.base.PreferencesKt;
import com.dorderio.core.fragment.PagerScreenFragment;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.presentations.R;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(AppRunner.class)
public class BrandKitTest {

    /** Job 12: the brand kit (the library) comes with a plan: a user without one who saved a colour on the web still
     *  sees no colour on the brand assets tab's colours page, which asks the server for none. */
    @Test
    public void freeUsersBrandKitStaysLocked() throws Exception {
        SignedIn.signUp("brandkit@example.com");
        Stored.post("brand/companies/1/library/colors", "{\"value\":\"#ff0000\",\"name\":\"Red\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        PagerScreenFragment assets = (PagerScreenFragment) Screen.BRAND_ASSETS.create();
        main.showFragment(assets, R.id.container, null, true, true);
        SignedIn.waitFor(() -> colours(assets) != null && colours(assets).getView() != null);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals(0, colours(assets).getItems().size());
    }

    /** A colour picked for a placeholder of the (unlocked) brand kit: a new colour is added and the key's content links
     *  it; a second pick changes that colour. The placeholder is chosen the way its (absent) slots would, by key. */
    @Test
    public void colourPickedForAPlaceholder() throws Exception {
        SignedIn.signUp("placeholders@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        PagerScreenFragment assets = (PagerScreenFragment) Screen.BRAND_ASSETS.create();
        main.showFragment(assets, R.id.container, null, true, true);
        SignedIn.waitFor(() -> fonts(assets) != null && fonts(assets).getView() != null);
        // A user whose plan has the library (the stand-in grants none).
        PreferencesKt.prefs(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit();
        Field key = BrandKitElementsWithPlaceholders.class.getDeclaredField("selectedId");
        key.setAccessible(true);
        key.set(fonts(assets), "brand_color");
        Method picked = BrandKitElementsWithPlaceholders.class.getDeclaredMethod("handleColorPicked", Intent.class);
        picked.setAccessible(true);
        picked.invoke(fonts(assets), new Intent().putExtra("item", 0xFFFF0000));
        SignedIn.waitFor(() -> Stored.get("brand/companies/1/library/contents").contains("brand_color"));
        picked.invoke(fonts(assets), new Intent().putExtra("item", 0xFF00FF00));
        SignedIn.waitFor(() -> Stored.get("brand/companies/1/library/colors").contains("#00FF00"));

        String colours = Stored.get("brand/companies/1/library/colors");
        String id = colours.replaceAll("(?s).*\"id\":\"?(\\d+).*", "$1");
        assertEquals(1, colours.split("\"value\"").length - 1);
        assertTrue(Stored.get("brand/companies/1/library/contents").contains("\"library_resource\":{\"id\":" + id));
    }

    /** The brand kit setup wizard: "Next" goes on a step at a time, each one kept for Back (the step was shown with
     *  true bound to its animation flag, so the back stack never grew and the wizard stayed on its second step). */
    @Test
    public void setupWizardStepsForward() {
        SetupBrandKitActivity setup = Robolectric.buildActivity(SetupBrandKitActivity.class).setup().get();
        setup.findViewById(R.id.bNext).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.bNext).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, setup.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static BrandKit fonts(PagerScreenFragment pager) {
        for (int i = 0; i < pager.getFragments().size(); i++) {
            ScreenFragment page = pager.getFragments().valueAt(i);
            if (page instanceof BrandKit) return (BrandKit) page;
        }
        return null;
    }

    private static BrandKitColors colours(PagerScreenFragment pager) {
        for (int i = 0; i < pager.getFragments().size(); i++) {
            ScreenFragment page = pager.getFragments().valueAt(i);
            if (page instanceof BrandKitColors) return (BrandKitColors) page;
        }
        return null;
    }
}
