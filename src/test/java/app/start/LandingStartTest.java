/*
 * Robolectric test that starts the app through a launcher intent to LandingActivity and checks the
 * labels of its two sign-in buttons against their string resources. It then taps the email button
 * with no address entered and checks the email field's error. The main looper is idled after setup
 * and after the click, so that posted work runs before the views are read.
 */
package app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.dorderio.app.Dorderio;
import com.dorderio.app.LandingActivity;
import com.dorderio.presentations.R;
import com.google.android.material.textfield.TextInputLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class LandingStartTest {

    /** The app starts as Android starts it and its launcher shows the sign-in choices; email needs an address. */
    @Test
    public void launcherShowsSignInChoicesAndEmailNeedsAnAddress() {
        // AppRunner's setup must have created the app's own Application class rather than a plain
        // one.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Dorderio);
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the intent a launcher uses to start the app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LandingActivity.class.getName());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView email = landing.findViewById(R.id.bAuthenticateEmail);
        assertEquals(landing.getString(R.string.continue_with_email), email.getText().toString());
        assertEquals(landing.getString(R.string.continue_as_guest),
                ((TextView) landing.findViewById(R.id.bContinueAsGuest)).getText().toString());

        email.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextInputLayout emailLayout = landing.findViewById(R.id.tilEmail);
        // String.valueOf turns a null error into "null", so a missing error fails the assertion
        // with a readable mismatch instead of throwing.
        assertEquals(landing.getString(R.string.please_enter_your_email), String.valueOf(emailLayout.getError()));
    }
}
