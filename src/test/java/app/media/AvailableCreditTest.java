package app.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.AvailableCreditActivity;
import com.dorderio.app.activity.CreditPacksActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class AvailableCreditTest {

    /** The credit screen, opened as the drawer opens it, labels its buttons; buying credit opens the credit packs for the credit needed. */
    @Test
    public void buttonsAreLabelledAndBuyingOpensThePacks() {
        SignedIn.signUp("credit-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvailableCreditActivity.class);
        AvailableCreditActivity credit = Robolectric.buildActivity(AvailableCreditActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> true);
        assertEquals(credit.getString(R.string.buy_credits), ((TextView) credit.findViewById(R.id.bBuyCredit)).getText().toString());
        assertEquals(credit.getString(R.string.learn_more), ((TextView) credit.findViewById(R.id.tvLearnMore)).getText().toString());

        credit.findViewById(R.id.bBuyCredit).performClick();
        Intent next = shadowOf(credit).getNextStartedActivity();
        assertEquals(CreditPacksActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("argRequiredCredit", 0));
    }
}
