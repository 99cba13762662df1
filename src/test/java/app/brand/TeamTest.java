package app.brand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Dorderio;
import com.dorderio.app.activity.AppReopenActivity;
import com.dorderio.app.activity.TemplateAutomationActivity;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.activity.main.TeamActivity;
import com.dorderio.presentations.R;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class TeamTest {

    /** Job 16: a user without a plan opens "Team up" (as the home's invite-team action does): it offers the upgrade
     *  that teams need, and "Upgrade" opens the upgrade screen for the team. */
    @Test
    public void teamOffersUpgrade() {
        SignedIn.signUp("team@example.com");
        TeamActivity team = Robolectric.buildActivity(TeamActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeamActivity.class)).setup().get();
        SignedIn.waitFor(() -> team.findViewById(R.id.bUpgrade) != null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }

        assertEquals(team.getString(R.string.team_up), String.valueOf(team.getTitle()));
        TextView upgrade = team.findViewById(R.id.bUpgrade);
        assertEquals(team.getString(R.string.upgrade), upgrade.getText().toString());
        upgrade.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A team_up link opens Team for a signed-in user without a plan, where it offers the team upgrade (full access
     *  was read as Pro+: the link opened nothing and its Loading stayed). */
    @Test
    public void teamUpLinkOpensTeam() {
        SignedIn.signUp("teamlink@example.com");
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://app.example/team_up"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setClass(RuntimeEnvironment.getApplication(), com.dorderio.app.RedirectActivity.class);
        com.dorderio.app.RedirectActivity redirect = Robolectric.buildActivity(com.dorderio.app.RedirectActivity.class, view).setup().get();
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = shadowOf(redirect).getNextStartedActivity()) != null
                && TeamActivity.class.getName().equals(next[0].getComponent().getClassName()));
        SignedIn.waitFor(redirect::isFinishing);
    }

    /** The business upgrade a push asks for with an industry ({"go":"upgrade","flow":"business","industry":
     *  "real-estate"}: the action "businessreal-estate") customizes a workspace of that industry (RedirectTarget
     *  stripped "business" the wrong way round, and set up a workspace named "business"). */
    @Test
    public void businessUpgradeCustomizesTheIndustrysWorkspace() {
        SignedIn.signUp("business@example.com");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        RedirectTarget.UPGRADE.go(RuntimeEnvironment.getApplication(), "Create workspace from Push", "businessreal-estate", null, false, null, null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TemplateAutomationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("real-estate", next.getStringExtra("argOnboardingWorkspaceForCustomization"));
    }

    /** A workspace's notification opens AppReopenActivity with its id (argCompanyId): the app switches to it
     *  (changeCompany: the workspace and the user's membership fetched, the pick stored, the formats refetched). */
    @Test
    public void workspaceNotificationSwitchesToTheWorkspace() {
        SignedIn.signUp("switch@example.com");
        Object[] made = new Object[1];
        new Thread(() -> {
            try { // the workspace is made, then the list read, as the app's workspace steps do
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> Dorderio.Companion.getRepository().createCompany("1", "Bakery", "bakery", c));
                made[0] = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> Dorderio.Companion.getRepository().fetchCompanies(false, c));
            } catch (InterruptedException e) {
                made[0] = e;
            }
        }).start();
        SignedIn.waitFor(() -> made[0] != null);
        long id = com.dorderio.app.model.Cache.INSTANCE.getCompanies().get(0).getCompanyId();
        AppReopenActivity reopen = Robolectric.buildActivity(AppReopenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppReopenActivity.class).putExtra("argCompanyId", id)).setup().get();
        SignedIn.waitFor(reopen::isFinishing);
        assertEquals(id, UsageKt.getUserPrefs().getLong("prefsKeyActiveCompany", 1L));
    }
}
