/*
 * Drives the upgrade screen with nobody signed in. A click on upgrade must raise an account
 * prompt. Its OK must start the landing screen flagged for the upgrade flow, and its negative
 * button, labelled Skip offer, must finish the screen. Both clicks act on one activity, so the
 * second prompt has to be told apart from the first.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.LandingActivity;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class GuestBuyTest {

    /** Buying while not signed in asks for an account first: OK leads to sign-up (the landing in its upgrade flow), "Skip offer" closes the offer. */
    @Test
    public void buyingWithoutAccountLeadsToSignUpOrSkips() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class).putExtra("argReason", "Drawer");
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);

        upgrade.findViewById(R.id.bUpgrade).performClick();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(upgrade.getString(R.string.please_create_an_account_first_etc),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertEquals(upgrade.getString(R.string.skip_offer), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so the one-element
        // array keeps it past the lambda for the checks below.
        SignedIn.waitFor(() -> (next[0] = shadowOf(upgrade).getNextStartedActivity()) != null);
        assertEquals(LandingActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("UPGRADE_FLOW", false));

        upgrade.findViewById(R.id.bUpgrade).performClick();
        // The first prompt stays the latest dialog until a new one shows, so a non-null check
        // would end at once; waiting for a different dialog makes the Skip click land on the fresh
        // prompt.
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != ask);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SignedIn.waitFor(upgrade::isFinishing);
    }
}
