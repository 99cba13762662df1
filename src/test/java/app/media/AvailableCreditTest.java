/*
 * Holds two tests of the credit screen and a helper. The first opens the screen directly and
 * checks its button labels; without a template, Buy asks the credit packs for 1 credit. The second
 * starts the main screen and opens the presentations tab. It finds the template list that holds
 * template 5009 and taps that template. The viewer it opens finishes and starts the credit screen,
 * which shows the template and a 2-credit description, and Buy asks the packs for 2 credits.
 * holding searches fragments depth first for that list.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.AvailableCreditActivity;
import com.dorderio.app.activity.CreditPacksActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.ViewerActivity;
import com.dorderio.app.fragments.template.Templates;
import com.dorderio.app.model.Template;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import app.create.HomeTest;
import java.util.List;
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
        // getIntExtra falls back to 0 when the extra is missing, so this passes only if the screen
        // put 1 into the intent.
        assertEquals(1, next.getIntExtra("argRequiredCredit", 0));
    }

    /** Fault found: the premium template (the stand-in's 5009, 2 credits) tapped in the create flow opened a blank viewer
     * (ViewerActivity showed only projects), and the credit screen read the template only as argTemplate; now the viewer
     * hands it to the credit screen, which shows it, its cost and the credit packs for it. */
    @Test
    public void premiumTemplateGoesToTheCreditScreen() {
        SignedIn.signUp("premium-" + System.nanoTime() + "@example.org");
        // The session starts without auto-entering, so the main screen stays on its tabs.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("argStartSession", true).putExtra("argAutoEnter", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        TabLayout tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> HomeTest.texts(tabs).contains("presentations"));
        // The wait above ensures that some tab's text contains "presentations", so this scan stops
        // at that tab's index.
        int p = 0;
        while (!HomeTest.texts(tabs.getTabAt(p).view).contains("presentations")) p++;
        tabs.getTabAt(p).view.performClick();
        Templates[] list = new Templates[1];
        // The assignment inside the condition keeps the found list for use after the wait.
        SignedIn.waitFor(() -> (list[0] = holding(main.getSupportFragmentManager().getFragments())) != null);
        List<?> items = list[0].getItems();
        int at = 0;
        while (((Template) items.get(at)).getId() != 5009L) at++;
        // A tap is simulated by calling the list's click handler with the item's position and the
        // list's view.
        list[0].onItemClick(at, list[0].requireView());
        Intent[] next = new Intent[1];
        // getNextStartedActivity returns null until an activity has been started, so it is polled
        // until the start appears.
        SignedIn.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ViewerActivity.class.getName(), next[0].getComponent().getClassName());

        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, next[0]).setup().get();
        // Given a premium template, the viewer finishes during setup and starts the credit screen
        // instead of showing anything.
        assertTrue(viewer.isFinishing());
        Intent creditIntent = shadowOf(viewer).getNextStartedActivity();
        AvailableCreditActivity credit = Robolectric.buildActivity(AvailableCreditActivity.class, creditIntent).setup().get();
        SignedIn.waitFor(() -> true);
        assertEquals(5009L, credit.getTemplate().getId());
        // The quantity 2 picks the plural form, and the second 2 fills its number: 5009 costs 2
        // credits.
        assertEquals(credit.getResources().getQuantityString(R.plurals.p_unlocking_this_template_forever_will_use_d_credits, 2, 2),
                ((TextView) credit.findViewById(R.id.tvDescription)).getText().toString());
        credit.findViewById(R.id.bBuyCredit).performClick();
        assertEquals(2, shadowOf(credit).getNextStartedActivity().getIntExtra("argRequiredCredit", 0));
    }

    /** The shown template list among [fragments] or their children that holds template 5009. */
    private static Templates holding(List<Fragment> fragments) {
        // The search is depth first: it checks each fragment itself, then its children, and
        // returns the first match.
        for (Fragment f : fragments) {
            // Only added fragments with a view count, so a list that is not on screen is skipped
            // even if it holds 5009.
            if (f instanceof Templates && f.isAdded() && f.getView() != null)
                for (Object item : ((Templates) f).getItems())
                    if (item instanceof Template && ((Template) item).getId() == 5009L) return (Templates) f;
            // A detached fragment's child manager cannot be read, so its subtree is skipped.
            Templates inner = f.isAdded() ? holding(f.getChildFragmentManager().getFragments()) : null;
            if (inner != null) return inner;
        }
        // null tells the caller's wait to keep polling.
        return null;
    }
}
