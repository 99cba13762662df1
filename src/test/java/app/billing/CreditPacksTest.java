package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;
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
        assertFalse(packs.isFinishing());
    }
}
