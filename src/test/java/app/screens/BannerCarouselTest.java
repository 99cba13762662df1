/*
 * Robolectric test that signs up a fresh user, opens the main screen, shows the banner carousel in
 * its container, then moves the main looper's clock forward to check that the pager's current item
 * goes from 0 to 1 with no user input.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.core.fragment.PagerScreenFragment;
import com.dorderio.presentations.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class BannerCarouselTest {

    /** The banner carousel moves on to its next banner by itself every 10 seconds (switchCarousel). */
    @Test
    public void carouselMovesOnByItself() {
        // The nanoTime suffix gives each run an address not used before.
        SignedIn.signUp("carousel-" + System.nanoTime() + "@example.org");
        MainActivity main = ScreensTest.openMain();
        PagerScreenFragment carousel = (PagerScreenFragment) Screen.BANNER_CAROUSEL.create();
        main.showFragment(carousel, R.id.container, null, true, true);
        // Idling one second lets the fragment lay out while staying under the switch interval, so
        // the pager must still be on item 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, carousel.getViewPager().getCurrentItem());
        // Ten more seconds puts the clock 11 seconds past showing, past one switch interval but
        // short of two, so the pager should have moved to item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, carousel.getViewPager().getCurrentItem());
    }
}
