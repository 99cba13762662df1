/*
 * Robolectric tests of signing in: the launcher's e-mail step, the password screen, Facebook's
 * login and the forgot-password flow, all against the server named by the dorderio.server.url
 * system property. Each test first makes a fresh account through Accounts, then drives the screens
 * by setting text and clicking views. Accounts.waitFor runs the main looper until a server reply
 * has been handled. Robolectric records started activities without launching them, so each next
 * screen is built by hand from the captured intent. The tests share the app's stored session and
 * that app-wide list of started activities.
 */
package app.acct;

import static app.acct.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import app.start.AppRunner;
import com.dorderio.app.LandingActivity;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.activity.main.LoginActivity;
import com.dorderio.app.utilities.UserChecksKt;
import com.dorderio.presentations.R;
import com.google.android.material.textfield.TextInputLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class LoginTest {

    @org.junit.Before
    public void online() {
        Accounts.online();
    }

    /**
     * A known e-mail on the launcher leads to the password screen; a wrong password is refused (401), the right one enters
     * the app. The stand-in's seeded deactivated account is answered 423: the app offers to reactivate it, and "Yes" signs
     * in again with reactivate_account (202) and enters the app.
     */
    @Test
    public void existingAccountsSignInWithTheirPassword() {
        // The nanoTime in the e-mail keeps each run's account new on a server that keeps earlier
        // ones.
        String email = Accounts.webAccount("login");
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class)).setup().get();
        ((TextView) landing.findViewById(R.id.etEmail)).setText(email);
        landing.findViewById(R.id.bAuthenticateEmail).performClick();
        // The launcher starts the password screen for a result, so the for-result queue is
        // watched, not the plain one.
        waitFor(() -> shadowOf(landing).peekNextStartedActivityForResult() != null);
        Intent toLogin = shadowOf(landing).getNextStartedActivityForResult().intent;
        // Clears the app-wide list so the later checks on the password screen only see its own
        // starts.
        Accounts.drainStarted(landing);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // Building from the captured intent carries the e-mail extra the launcher put in, which
        // the next assertion checks.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertEquals(email, ((TextView) login.findViewById(R.id.etEmail)).getText().toString());
        TextInputLayout password = login.findViewById(R.id.tilPassword);
        password.getEditText().setText("not-" + Accounts.PASSWORD);
        login.findViewById(R.id.bLogin).performClick();
        // A refused password shows on the field's TextInputLayout, not in a dialog, so the test
        // waits for that error.
        waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.incorrect_password), password.getError().toString());
        assertTrue(!UserChecksKt.isUserLoggedIn());

        password.getEditText().setText(Accounts.PASSWORD);
        login.findViewById(R.id.bLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserChecksKt.isUserLoggedIn());
        // me() sends the stored token and hash as cookies, so a matching e-mail shows the session
        // belongs to this account.
        assertEquals(email, Accounts.me().get("email").getAsString());

        // A fixed account the server seeds, with its own password instead of PASSWORD.
        String dormant = "dormant@example.org";
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("EMAIL", dormant)).setup().get();
        // Without this, started() could pick up an older UpgradeActivity intent instead of the one
        // this sign-in causes.
        Accounts.drainStarted(again);
        ((TextView) again.findViewById(R.id.etPassword)).setText("demo-pass");
        again.findViewById(R.id.bLogin).performClick();
        // With no previous dialog, any showing alert that has a message is accepted.
        Dialog reactivate = Accounts.nextDialog(null);
        assertEquals(again.getString(R.string.your_account_is_currently_deactivated_reactivate_now_q), Accounts.text(reactivate));
        Accounts.press(reactivate, android.content.DialogInterface.BUTTON_POSITIVE);
        // started() drains every queued start and keeps the last one of the wanted class, so other
        // starts on the way don't fail the check.
        assertEquals(UpgradeActivity.class.getName(), Accounts.started(again, UpgradeActivity.class).getComponent().getClassName());
        assertEquals(dormant, Accounts.me().get("email").getAsString());
    }

    /** "Continue with Facebook" opens Facebook's login; cancelled there, "Continue with email" still leads to the password screen. */
    @Test
    public void facebookCancelledLeavesEmailSignIn() {
        String email = Accounts.webAccount("facebook");
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class)).setup().get();
        landing.findViewById(R.id.bLoginFacebook).performClick();
        waitFor(() -> shadowOf(landing).peekNextStartedActivityForResult() != null);
        Intent facebook = shadowOf(landing).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // A RESULT_CANCELED with no data is how the landing screen sees Facebook's login being
        // cancelled.
        shadowOf(landing).receiveResult(facebook, android.app.Activity.RESULT_CANCELED, null);
        ((TextView) landing.findViewById(R.id.etEmail)).setText(email);
        landing.findViewById(R.id.bAuthenticateEmail).performClick();
        waitFor(() -> shadowOf(landing).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(landing).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** "Forgot password": a known e-mail is told a link was sent, an unknown one is asked to check the address. */
    @Test
    public void resetPasswordTellsKnownFromUnknownEmail() {
        String email = Accounts.webAccount("reset");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("EMAIL", email).putExtra("FORGOT_PASSWORD", true);
        // The FORGOT_PASSWORD extra makes the same screen a reset form, whose button reads "reset
        // password".
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        TextView button = login.findViewById(R.id.bLogin);
        assertEquals(login.getString(R.string.reset_password), button.getText().toString());

        button.performClick();
        Dialog sent = Accounts.nextDialog(null);
        // Only the start of the message is checked against the string resource.
        assertTrue(Accounts.text(sent).startsWith(login.getString(R.string.we_have_sent_an_email_to_your_specified_address_etc)));

        ((TextView) login.findViewById(R.id.etEmail)).setText("nobody-" + System.nanoTime() + "@example.org");
        button.performClick();
        // The sent dialog stays the latest until a new one shows, so passing it keeps nextDialog
        // from returning it again.
        Dialog unknown = Accounts.nextDialog(sent);
        assertEquals(login.getString(R.string.have_your_entered_your_email_correctly_q), Accounts.text(unknown));
    }
}
