package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.activity.main.MediaLicensePaymentActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class LicensePaymentTest {

    /** A paid stock photo (1 credit), opened as the online photo picker opens its licence screen, for a user with no
     *  credit: paying offers the upgrade for paid images, and nothing is paid: the screen stays without a result. */
    @Test
    public void stockPhotoWithoutCreditOffersTheUpgrade() {
        SignedIn.signUp("licence-" + System.nanoTime() + "@example.org");
        String photo = "{\"type\":5,\"mediaId\":\"stock-101\",\"url\":\"http://localhost/stock-101.jpg\","
                + "\"size\":{\"width\":300,\"height\":200},\"description\":\"Sunrise over the bay\","
                + "\"provider\":\"sstk\",\"model\":\"oneoff\",\"contentType\":\"image\",\"requiredCredits\":1}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaLicensePaymentActivity.class)
                .putExtra("item", photo).putExtra("text", "photos").putExtra("argBrandKitContext", -1)
                .putExtra("argMediaPickingFlow", "EDITOR_IMAGE").putExtra("argTransitionName", "stock_0");
        MediaLicensePaymentActivity licence = Robolectric.buildActivity(MediaLicensePaymentActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);
        assertEquals(licence.getString(R.string.upgrade_now), ((TextView) licence.findViewById(R.id.bOrder)).getText().toString());
        assertFalse(licence.findViewById(R.id.bContext).isShown()); // Fault found: a blank button (add to a workspace's assets) showed outside one

        licence.findViewById(R.id.bOrder).performClick();
        SignedIn.waitFor(() -> true);
        Intent next = shadowOf(licence).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Use paid image", next.getStringExtra("argReason"));
        assertTrue(next.getBooleanExtra("PRO_PLUS_FLOW", false));
        assertFalse(licence.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(licence).getResultCode());
    }

    /** Fault found: a card typed into the checkout of a one-off stock photo stopped the app (the card form's expiry
     *  check and Stripe's client need libraries the build lacked); now the card goes to Stripe, and nothing is paid. */
    @Test
    public void cardPaymentOfAStockPhotoPaysNothing() {
        SignedIn.signUp("card-" + System.nanoTime() + "@example.org");
        String photo = "{\"type\":5,\"mediaId\":\"9002\",\"url\":\"http://localhost/9002.jpg\",\"size\":{\"width\":300,\"height\":200},"
                + "\"description\":\"Beach with palm trees\",\"provider\":\"sstk\",\"model\":\"oneoff\",\"contentType\":\"image\","
                + "\"priceCode\":\"sstk_standard_image\",\"purchaseJson\":\"{\\\"id\\\":\\\"9002\\\"}\"}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaLicensePaymentActivity.class)
                .putExtra("item", photo).putExtra("text", "photos").putExtra("argMediaPickingFlow", "EDITOR_IMAGE");
        MediaLicensePaymentActivity licence = Robolectric.buildActivity(MediaLicensePaymentActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);
        assertEquals(licence.getString(R.string.buy_and_use), ((TextView) licence.findViewById(R.id.bOrder)).getText().toString());
        ((TextView) licence.findViewById(R.id.et_card_number)).setText("4242424242424242");
        ((TextView) licence.findViewById(R.id.et_expiry)).setText("12/30");
        ((TextView) licence.findViewById(R.id.et_cvc)).setText("123");
        licence.findViewById(R.id.bOrder).performClick();
        SignedIn.waitFor(() -> true);
        assertFalse(licence.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(licence).getResultCode());
    }
}
