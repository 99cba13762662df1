package app.pdf;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.HelpCenterActivity;
import com.dorderio.app.utilities.Support;
import com.dorderio.app.utilities.FeedbackAndSupportKt;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rm3l.maoni.ui.MaoniActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class FeedbackTest {

    /**
     * Job 22: "Report an issue" (the drawer entry runs showFeedbackFormAppendingData(LIVE_BUG); hosted here by the help
     * screen, as MainActivity does not start yet) opens the feedback form; what the user writes is sent as a ticket
     * with the signed-in user's e-mail (the stand-in refuses a ticket without one, and the app then says it failed).
     */
    @Test
    public void reportedIssueBecomesATicket() {
        SignedIn.signUp("feedback-" + System.nanoTime() + "@example.org");
        HelpCenterActivity host = Robolectric.buildActivity(HelpCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpCenterActivity.class)).setup().get();
        FeedbackAndSupportKt.showFeedbackFormAppendingData(host, Support.LIVE_BUG, false, null, null, null, false, null);
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);

        MaoniActivity form = Robolectric.buildActivity(MaoniActivity.class, next[0]).setup().get();
        ((EditText) form.findViewById(org.rm3l.maoni.R.id.maoni_content)).setText("The export button does nothing: tapping it leaves the design as it was");
        form.findViewById(org.rm3l.maoni.R.id.maoni_fab).performClick();
        assertTrue(form.isFinishing());
        long until = System.currentTimeMillis() + 3000; // the app answers a refused ticket with a toast within that time
        SignedIn.waitFor(() -> System.currentTimeMillis() > until);
        assertNotEquals(form.getString(R.string.failed_to_send_through_your_message), ShadowToast.getTextOfLatestToast());
    }
}
