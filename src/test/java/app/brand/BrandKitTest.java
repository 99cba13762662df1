package app.brand;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.SetupBrandKitActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.library.BrandKitColors;
import com.dorderio.core.fragment.PagerScreenFragment;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.presentations.R;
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

    private static BrandKitColors colours(PagerScreenFragment pager) {
        for (int i = 0; i < pager.getFragments().size(); i++) {
            ScreenFragment page = pager.getFragments().valueAt(i);
            if (page instanceof BrandKitColors) return (BrandKitColors) page;
        }
        return null;
    }
}
