package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.activity.UpgradeOfferActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.model.LimitedOffer;
import com.dorderio.app.utilities.UserChecksKt;
import com.dorderio.presentations.R;
import com.dorderio.core.util.CallFormsKt;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class UpgradeOfferTest {

    /** A new user sees the offer after sign-up; buying finds no store (nothing bought); skipping leads into the app. */
    @Test
    public void signUpOfferSellsNothingAndSkipLeadsToMain() {
        Intent next = SignedIn.signUp("offer-" + System.nanoTime() + "@example.org");
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Sign up", next.getStringExtra("argReason"));

        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, next).setup().get();
        SignedIn.waitFor(() -> true);
        String price = ((TextView) upgrade.findViewById(R.id.tvPrice)).getText().toString();
        assertEquals(upgrade.getString(R.string.syntax_then_s, upgrade.getString(R.string.s_per_year, "$89.95")), price);

        upgrade.findViewById(R.id.bUpgrade).performClick();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Fault found: the store's absence was told as an unavailable Google sign-in.
        assertEquals("Google Play services are not available on this device.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(UserChecksKt.isProUser());
        ShadowDialog.getLatestDialog().dismiss();

        upgrade.findViewById(R.id.bSkip).performClick();
        Intent[] main = new Intent[1];
        SignedIn.waitFor(() -> (main[0] = shadowOf(upgrade).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertTrue(upgrade.isFinishing());
    }

    /**
     * The discount offer of a push ({"go":"upgrade","flow":"discount"}): its buy bar buys the discounted plan, which
     * finds no store (nothing bought). Fault found: the bar had no word and bought only once the store's details came,
     * which they never do here.
     */
    @Test
    public void discountOfferBuysTheDiscountedPlanAndSellsNothing() {
        SignedIn.signUp("discount-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UpgradeOfferActivity.class)
                .putExtra("FROM_REDIRECT", true).putExtra("argReason", "Discount campaign test")
                .putExtra("OFFER", CallFormsKt.toJson(new LimitedOffer("upgrade", "annual", 0L)));
        UpgradeOfferActivity offer = Robolectric.buildActivity(UpgradeOfferActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);
        assertEquals(offer.getString(R.string.upgrade_now), ((TextView) offer.findViewById(R.id.bUpgrade)).getText().toString());
        offer.findViewById(R.id.bUpgrade).performClick();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Google Play services are not available on this device.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(UserChecksKt.isProUser());
    }

    /**
     * Fault found: the scrollable discount offer (flow=discount_scrollable) crashed on start, its layout lacking the
     * monthly and annual buttons. Faults found: its prices were never filled in, it had no skip, and its buy bought only
     * once the store's details came (never, here); now its buy finds no store either.
     */
    @Test
    public void scrollableDiscountOfferOpens() {
        SignedIn.signUp("scrollable-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ScrollableUpgradeOfferActivity.class)
                .putExtra("FROM_REDIRECT", true).putExtra("argReason", "Discount campaign test")
                .putExtra("OFFER", CallFormsKt.toJson(new LimitedOffer("upgradeScrollable", "annual", 0L)));
        ScrollableUpgradeOfferActivity offer = Robolectric.buildActivity(ScrollableUpgradeOfferActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);
        assertEquals("$89.95 per year", ((TextView) offer.findViewById(R.id.tvPriceFull)).getText().toString());
        // Fault found: it had no scroll view, so it never scrolled and showed both countdowns; now the floating one
        // stays up until the page is scrolled past its top half, then slides in.
        ScrollView scroll = offer.findViewById(R.id.liftOnScrollView);
        View floating = offer.findViewById(R.id.clFloatingCounter);
        assertTrue(floating.getTranslationY() < 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        offer.onScrollChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scroll.getScrollY() > scroll.getHeight() / 2 && floating.getTranslationY() == 0f);
        assertTrue(offer.findViewById(R.id.bSkip).hasOnClickListeners());
        offer.findViewById(R.id.bUpgrade).performClick();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Google Play services are not available on this device.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Fault found: a retention link crashed it, its layout lacking tvCancel; now it shows Close, which closes it.
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://app.example/upgrade/Retention?flow=discount_scrollable"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setClass(org.robolectric.RuntimeEnvironment.getApplication(), com.dorderio.app.RedirectActivity.class);
        com.dorderio.app.RedirectActivity redirect = Robolectric.buildActivity(com.dorderio.app.RedirectActivity.class, view).setup().get();
        Intent[] retention = new Intent[1];
        SignedIn.waitFor(() -> {
            Intent started;
            while ((started = shadowOf(redirect).getNextStartedActivity()) != null)
                if (ScrollableUpgradeOfferActivity.class.getName().equals(started.getComponent().getClassName())) retention[0] = started;
            return retention[0] != null;
        });
        ScrollableUpgradeOfferActivity kept = Robolectric.buildActivity(ScrollableUpgradeOfferActivity.class, retention[0]).setup().get();
        assertEquals(View.VISIBLE, kept.findViewById(R.id.bClose).getVisibility());
        kept.findViewById(R.id.bClose).performClick();
        assertTrue(kept.isFinishing());
    }

    /** Fault found: Skip hid on the last of the scrollable offer's review pages (it set skipDisabled, a name nothing read); it stays. */
    @Test
    public void skipStaysOnTheLastReviewPage() {
        SignedIn.signUp("skip-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ScrollableUpgradeOfferActivity.class)
                .putExtra("FROM_REDIRECT", true).putExtra("argReason", "Discount campaign test")
                .putExtra("OFFER", CallFormsKt.toJson(new LimitedOffer("upgradeScrollable", "annual", 0L)));
        ScrollableUpgradeOfferActivity offer = Robolectric.buildActivity(ScrollableUpgradeOfferActivity.class, intent).setup().get();
        ViewPager pager = offer.findViewById(R.id.vp);
        SignedIn.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the pages move on every 5 s
            return pager.getCurrentItem() == pager.getAdapter().getCount() - 1;
        });
        assertEquals(View.VISIBLE, offer.findViewById(R.id.bSkip).getVisibility());
    }
}
