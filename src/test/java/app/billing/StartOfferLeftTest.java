/*
 * Opens the cold-start offer with nobody signed in, then pauses and stops it as when the user
 * leaves; the screen must start the landing screen and finish itself.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.LandingActivity;
import com.dorderio.app.activity.UpgradeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppRunner.class)
public class StartOfferLeftTest {

    /** The start offer closes when a signed-out user leaves it (no order pending), and leads back to the landing screen. */
    @Test
    public void startOfferLeftBySignedOutUserClosesToLanding() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class).putExtra("argReason", "Cold start");
        // The controller is kept, not just the activity, so the later lifecycle steps can be
        // driven through it.
        ActivityController<UpgradeActivity> controller = Robolectric.buildActivity(UpgradeActivity.class, intent).setup();
        SignedIn.waitFor(() -> true);
        controller.pause().stop();
        Intent[] next = new Intent[1];
        // The array holds the intent because getNextStartedActivity removes it from Robolectric's
        // queue.
        SignedIn.waitFor(() -> (next[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        assertEquals(LandingActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
