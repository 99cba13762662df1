/*
 * Checks that a newly signed-up account opens the notifications screen to its empty-inbox message.
 * The @Before hook calls Accounts.online(), the test signs up, builds the activity through
 * Robolectric and hands the text check to waitFor.
 */
package app.acct;

import static app.acct.Accounts.waitFor;

import android.content.Intent;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.main.NotificationsActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class NotificationsTest {

    @org.junit.Before
    public void online() {
        Accounts.online();
    }

    /** A new user opens the notifications inbox: the stand-in holds none for the account, the screen says so. */
    @Test
    public void newUsersInboxIsEmpty() {
        // System.nanoTime() gives each run its own address, so a repeated run does not sign up an
        // address already used.
        SignedIn.signUp("inbox-" + System.nanoTime() + "@example.org");
        NotificationsActivity inbox = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class)).setup().get();
        String empty = inbox.getString(R.string.you_have_no_notifications_yet);
        waitFor(() -> Accounts.shows(inbox, empty));
    }
}
