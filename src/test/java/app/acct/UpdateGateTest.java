package app.acct;

import static app.acct.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import app.start.AppRunner;
import com.dorderio.app.ForceUpdateActivity;
import com.dorderio.app.LandingActivity;
import com.dorderio.app.PleaseUpdateActivity;
import com.dorderio.app.activity.NotificationRedirectActivity;
import com.dorderio.app.utilities.FeedbackAndSupportKt;
import com.dorderio.core.base.Prefs;
import com.dorderio.presentations.R;
import java.util.concurrent.atomic.AtomicReference;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class UpdateGateTest {

    @org.junit.Before
    public void online() {
        Accounts.online();
    }

    /** Within the hour after a check found this version forced out, opening the app leads to the update screen; its button opens the store. */
    @Test
    public void forcedUpdateBlocksTheApp() {
        Prefs.Companion.getPrefs(null).edit().putInt("keyForceUpdateVersion", 631)
                .putLong("keyLastCheckedForUpdate", System.currentTimeMillis()).commit();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class)).setup().get();
        Intent toUpdate = Accounts.started(landing, ForceUpdateActivity.class);

        ForceUpdateActivity update = Robolectric.buildActivity(ForceUpdateActivity.class, toUpdate).setup().get();
        assertEquals(update.getString(R.string.update_text_s, update.getString(R.string.app_name_full)),
                ((TextView) update.findViewById(R.id.tvDescription)).getText().toString());
        Accounts.storeInstalled();
        update.findViewById(R.id.bUpdate).performClick();
        waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
        assertEquals("market", shadowOf(update).getNextStartedActivity().getData().getScheme());
    }

    /** The check reads the update config from the server setting's assets (the stand-in): this version is not asked to update. */
    @Test
    public void checkReadsTheServersConfig() {
        Activity landing = Robolectric.buildActivity(LandingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class)).setup().get();
        Prefs.Companion.getPrefs(null).edit().putLong("keyLastCheckedForUpdate", 0L).commit();
        AtomicReference<Boolean> needsUpdate = new AtomicReference<>();
        FeedbackAndSupportKt.checkIfNeedsUpdate(landing, needs -> {
            needsUpdate.set(needs);
            return kotlin.Unit.INSTANCE;
        });
        waitFor(() -> needsUpdate.get() != null);
        assertEquals(Boolean.FALSE, needsUpdate.get());
        // A failed fetch puts the last check's time back; an answer keeps the new one.
        assertTrue(Prefs.Companion.getPrefs(null).getLong("keyLastCheckedForUpdate", 0L) > 0L);
    }

    /** The "needs a newer version" screen (a push for a newer build) asks to update; "Update later" closes it. */
    @Test
    public void pleaseUpdateClosesOnLater() {
        PleaseUpdateActivity please = Robolectric.buildActivity(PleaseUpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PleaseUpdateActivity.class)).setup().get();
        android.app.Dialog dialog = Accounts.nextDialog(null);
        assertEquals(please.getString(R.string.this_feature_requires_a_newer_version_of_the_app_please_update_before_continuing),
                Accounts.text(dialog));
        Accounts.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        waitFor(please::isFinishing);
    }

    /** A tapped push for a newer build leads to that screen; "Update now" opens this app's store page and closes it. */
    @Test
    public void pleaseUpdateOpensTheStoreOnNow() {
        Activity redirect = Robolectric.buildActivity(NotificationRedirectActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NotificationRedirectActivity.class).putExtra("DATA", "{\"go\":\"notifs\",\"reqBuild\":700}")).setup().get();
        PleaseUpdateActivity please = Robolectric.buildActivity(PleaseUpdateActivity.class,
                Accounts.started(redirect, PleaseUpdateActivity.class)).setup().get();
        Accounts.storeInstalled();
        Accounts.press(Accounts.nextDialog(null), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(please).peekNextStartedActivity() != null);
        assertEquals("market://details?id=" + please.getPackageName(), shadowOf(please).getNextStartedActivity().getDataString());
        assertTrue(please.isFinishing());
    }
}
