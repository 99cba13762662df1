package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.utilities.UpgradePromptsKt;
import com.dorderio.app.utilities.UserChecksKt;
import com.dorderio.presentations.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class UpgradeScreenTest {

    /** Upgrading from inside the app: the full upgrade screen shows both plans; buying finds no store; closing just closes. */
    @Test
    public void inAppUpgradeShowsPlansSellsNothingAndCloses() {
        SignedIn.signUp("upgrade-" + System.nanoTime() + "@example.org");
        UpgradePromptsKt.showUpgrade(RuntimeEnvironment.getApplication(), "Drawer");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());

        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);
        // The annual plan is chosen first; with its trial nothing is due today and the price follows the trial.
        assertEquals("$0.00", ((TextView) upgrade.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals("$89.95", ((TextView) upgrade.findViewById(R.id.tvPriceAfterTrial)).getText().toString());
        // Faults found: "Continue to pricing" stopped the app (its scroll view held no content to scroll to the end of),
        // then scrolled nothing (the plans stood outside the scroll view); now it brings the plans into view.
        upgrade.findViewById(R.id.bSeePricing).performClick();
        ScrollView scroll = upgrade.findViewById(R.id.liftOnScrollView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scroll.computeScroll();
        int planTop = upgrade.findViewById(R.id.bUpgrade).getTop();
        assertTrue(scroll.getScrollY() > 0 && planTop >= scroll.getScrollY() && planTop < scroll.getScrollY() + scroll.getHeight());

        upgrade.findViewById(R.id.bUpgrade).performClick(); // "Upgrade now" buys the chosen (annual) plan
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(upgrade.getString(R.string.google_sign_in_unavailable_description),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(UserChecksKt.isProUser());
        ShadowDialog.getLatestDialog().dismiss();

        // Fault found: once its review pages had moved on (every 5 s), back stepped them back instead of closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        upgrade.onBackPressed();
        SignedIn.waitFor(() -> true);
        assertTrue(upgrade.isFinishing());
        assertNull(shadowOf(upgrade).getNextStartedActivity());
    }
}
