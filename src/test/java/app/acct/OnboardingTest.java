package app.acct;

import static app.acct.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.IntroActivity;
import com.dorderio.core.base.Prefs;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class OnboardingTest {

    @org.junit.Before
    public void online() {
        Accounts.online();
    }

    /** The intro tour: "Next" goes through its pages, the last reads "Get started" and ends the tour and the first run. */
    @Test
    public void introEndsWithGetStarted() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class)).setup().get();
        TextView next = intro.findViewById(R.id.bNext);
        for (int page = 1; page < 4; page++) {
            next.performClick();
            waitFor(() -> true);
        }
        assertEquals(intro.getString(R.string.get_started), next.getText().toString());
        next.performClick();
        waitFor(intro::isFinishing);
        assertFalse(Prefs.Companion.getPrefs(null).getBoolean("first_run", true));
    }
}
