package app.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.dorderio.app.activity.main.RegisterActivity;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UserChecksKt;
import com.dorderio.presentations.R;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signs a new user up as a person does: the registration screen that the landing's e-mail path opens, then "Create account". */
public final class SignedIn {

    private SignedIn() {}

    /** Signs [email] up on the stand-in through the app's own registration screen; returns the screen the app opens next. */
    public static Intent signUp(String email) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("item", email);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        waitFor(() -> register.findViewById(R.id.etCountry).getTag() != null);
        // The language shows by its name once the supported languages are loaded (a code stands there until then).
        android.widget.TextView language = register.findViewById(R.id.etLanguage);
        waitFor(() -> !language.getText().toString().equalsIgnoreCase(String.valueOf(language.getTag())));
        String before = UsageKt.getUserId(); // a former test's user, whose session the JVM's app may still hold
        register.findViewById(R.id.bRegister).performClick();
        waitFor(() -> UserChecksKt.isUserLoggedIn() && !UsageKt.getUserId().equals(before));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(register).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper until [done] holds, for at most a minute of the app's background work (a loaded machine is slow). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
