/*
 * Checks the upgrade screen's answer when the server refuses a store purchase with status 409
 * because its token belongs to another account. The test signs up and opens the screen through the
 * app's own upgrade prompt. It then sets the conflicting purchase, the code and the error body
 * before clicking buy, so the click sees all three. The dialog must name the owner, and its
 * neutral button must open the support form.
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
import com.android.billingclient.api.Purchase;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.utilities.AppInfo;
import com.dorderio.app.utilities.UpgradePromptsKt;
import com.dorderio.presentations.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class PurchaseConflictTest {

    /** A store purchase the server tied to another account (409): the dialog says so and its contact button opens the purchase support form. */
    @Test
    public void purchaseTiedToAnotherAccountOffersSupport() throws Exception {
        // The nano-time stamp gives each run an address no earlier run signed up with.
        SignedIn.signUp("tied-" + System.nanoTime() + "@example.org");
        UpgradePromptsKt.showUpgrade(RuntimeEnvironment.getApplication(), "Drawer");
        // Robolectric records the start without launching anything, so the test builds the
        // activity from the recorded intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);
        upgrade.setConflictingPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"annual\",\"purchaseToken\":\"t1\"}", ""));
        upgrade.setResponseCode(409);
        upgrade.setErrorDetails(new JSONObject().put("token_owner", "owner@example.org"));

        upgrade.findViewById(R.id.bUpgrade).performClick();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog tied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) tied.findViewById(android.R.id.message)).getText().toString().contains("owner@example.org"));
        assertEquals(upgrade.getString(R.string.contact_s, AppInfo.INSTANCE.getSupportEmail()),
                tied.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        tied.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // peek leaves the intent queued, so the assertion below can still take it with
        // getNextStartedActivity.
        SignedIn.waitFor(() -> shadowOf(upgrade).peekNextStartedActivity() != null);
        assertEquals("org.rm3l.maoni.ui.MaoniActivity", shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
    }
}
