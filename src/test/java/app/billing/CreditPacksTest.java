package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.CreditPacksActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class CreditPacksTest {

    /** The credit packs screen lists its packs with prices; buying finds no store, so no credit is added. */
    @Test
    public void packsShowAndBuyingSellsNothing() {
        SignedIn.signUp("credits-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreditPacksActivity.class)
                .putExtra("argReason", "Test").putExtra("argRequiredCredit", 1);
        CreditPacksActivity packs = Robolectric.buildActivity(CreditPacksActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);
        assertEquals(packs.getResources().getQuantityString(R.plurals.p_credits, 10, 10),
                ((TextView) packs.findViewById(R.id.tvProduct2)).getText().toString());
        String price = ((TextView) packs.findViewById(R.id.tvProduct2Price)).getText().toString();
        assertEquals(packs.getString(R.string.buy_for_s, price),
                ((TextView) packs.findViewById(R.id.bBuyCredit)).getText().toString());

        packs.findViewById(R.id.bBuyCredit).performClick();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(packs.getString(R.string.google_sign_in_unavailable_description),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Fault found: the dialog showed Fix alone (the stand-in builder put its two buttons on the same one).
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(packs.getString(R.string.retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(packs.getString(R.string.fix), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertFalse(packs.isFinishing());
    }

    /** Fault found: a pack tapped was selected, but the buy button kept the former pack's price; now it tells the chosen one's. */
    @Test
    public void chosenPackNamesItsPriceOnTheButton() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreditPacksActivity.class).putExtra("argReason", "Test");
        CreditPacksActivity packs = Robolectric.buildActivity(CreditPacksActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);
        packs.findViewById(R.id.bProduct1).performClick();
        String price = ((TextView) packs.findViewById(R.id.tvProduct1Price)).getText().toString();
        assertEquals(packs.getString(R.string.buy_for_s, price),
                ((TextView) packs.findViewById(R.id.bBuyCredit)).getText().toString());
    }

    /** Packs smaller than the credit the user needs are hidden and the selection moves to the next pack that covers it. */
    @Test
    public void packsTooSmallForTheNeedAreHidden() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreditPacksActivity.class)
                .putExtra("argReason", "Test").putExtra("argRequiredCredit", 20);
        CreditPacksActivity packs = Robolectric.buildActivity(CreditPacksActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);
        assertEquals(View.INVISIBLE, packs.findViewById(R.id.flProduct1).getVisibility());
        assertEquals(View.INVISIBLE, packs.findViewById(R.id.flProduct2).getVisibility());
        assertEquals(View.VISIBLE, packs.findViewById(R.id.flProduct3).getVisibility());
        String price = ((TextView) packs.findViewById(R.id.tvProduct3Price)).getText().toString();
        assertEquals(packs.getString(R.string.buy_for_s, price),
                ((TextView) packs.findViewById(R.id.bBuyCredit)).getText().toString());
    }

    /** Fault found: credits were off in the launch config, so a credits link opened nothing; now it opens the packs over the main screen. */
    @Test
    public void creditsLinkOpensThePacks() {
        SignedIn.signUp("credit-link-" + System.nanoTime() + "@example.org");
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://app.example/credits?reason=test"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setClass(RuntimeEnvironment.getApplication(), com.dorderio.app.RedirectActivity.class);
        com.dorderio.app.RedirectActivity redirect = Robolectric.buildActivity(com.dorderio.app.RedirectActivity.class, view).setup().get();
        boolean[] packs = new boolean[1];
        SignedIn.waitFor(() -> {
            Intent started;
            while ((started = org.robolectric.Shadows.shadowOf(redirect).getNextStartedActivity()) != null)
                if (CreditPacksActivity.class.getName().equals(started.getComponent().getClassName())) packs[0] = true;
            return packs[0];
        });
    }
}
