package app.start;

import static org.junit.Assert.assertTrue;

import com.dorderio.app.utilities.UserChecksKt;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class SignUpTest {

    /** An e-mail with no account: the registration screen's "Create account" makes one and the app holds its session. */
    @Test
    public void newEmailSignsUp() {
        SignedIn.signUp("signup-" + System.nanoTime() + "@example.org");
        assertTrue(UserChecksKt.isUserLoggedIn());
    }
}
