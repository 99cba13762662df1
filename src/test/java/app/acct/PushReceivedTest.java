/*
 * Feeds Firebase messages straight into the app's FirebaseMessagingService while a signed-in
 * screen is showing, then checks the effect. The effect is either the badge count held in
 * Dorderio.Companion or the next activity started from the application. Each test signs up, builds
 * the activity named by the intent that signUp returns, creates the service through Robolectric
 * and calls onMessageReceived. The message is a RemoteMessage built from a Bundle of data keys.
 * Unlike the other classes here, this one has no Accounts.online() set-up.
 */
package app.acct;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Dorderio;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.network.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class PushReceivedTest {

    /** A push that arrives while a screen shows sets the inbox badge from its "bdg" (updateBadgeCountFromNotification). */
    @Test
    public void pushWhileOpenSetsTheBadge() throws Exception {
        Intent next = SignedIn.signUp("pushin-" + System.nanoTime() + "@example.org");
        // The screen to build is found by loading the returned intent's component class by name
        // and narrowing it to Activity.
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();

        Bundle data = new Bundle();
        data.putString("go", "notifs");
        // "bdg" is passed as the string "4", and the waits below expect the badge count to become
        // the integer 4.
        data.putString("bdg", "4");
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        SignedIn.waitFor(() -> Dorderio.Companion.getBadgeCount() == 4);
        // Idling the main looper runs any tasks still posted before the final assertion reads the
        // count again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, Dorderio.Companion.getBadgeCount());
    }

    /** An upgrade push that arrives while a screen shows opens the upgrade screen at once (the service started the main
     *  screen without a new task, which threw). */
    @Test
    public void upgradePushWhileOpenOpensTheUpgrade() throws Exception {
        Intent next = SignedIn.signUp("pushup-" + System.nanoTime() + "@example.org");
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        // Drains every activity start queued during sign-up and screen set-up, so the wait below
        // sees only starts caused by the push.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }

        Bundle data = new Bundle();
        data.putString("go", "upgrade");
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        SignedIn.waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so each poll looks at a later
            // start until UpgradeActivity's appears.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(UpgradeActivity.class.getName());
        });
    }
}
