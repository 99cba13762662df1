package app.acct;

import static app.acct.Accounts.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.AccountSetupActivity;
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

    /** Account set-up ("Set up your account"): "Personal projects", then Next: the answer is saved to the account and the projects step follows. */
    @Test
    public void welcomeAnswerIsSaved() {
        SignedIn.signUp("setup-" + System.nanoTime() + "@example.org");
        AccountSetupActivity setup = Robolectric.buildActivity(AccountSetupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountSetupActivity.class).putExtra("argReason", "Sign up")).setup().get();
        waitFor(() -> setup.findViewById(R.id.rbPersonal) != null);
        setup.findViewById(R.id.rbPersonal).performClick();
        setup.findViewById(R.id.bNext).performClick();
        waitFor(() -> Accounts.me().get("details").toString().contains("{\"type\":\"dorderio_general_use\",\"content\":\"personal\"}"));
        waitFor(() -> setup.findViewById(R.id.cbSchoolAndUniversity) != null);
    }
}
