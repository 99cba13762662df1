package app.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.EventAwareContainerActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.SchedulePostActivity;
import com.dorderio.app.fragments.EditProjectHandlerKt;
import com.dorderio.app.fragments.Schedule;
import com.dorderio.app.model.Project;
import com.dorderio.app.model.ScheduledPost;
import com.dorderio.app.utilities.FetchProjectKt;
import com.dorderio.app.utilities.ScheduledPostsAndFetchesKt;
import com.dorderio.app.widget.Action;
import com.dorderio.app.widget.ScheduledPostOptions;
import com.dorderio.presentations.R;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class ScheduleTest {

    /** Job 11: "My posts" loads the user's scheduled posts from the server (through fetchScheduledPosts, as its list
     *  does), which keeps one post per account and time: a design scheduled (from the web) for two accounts at once
     *  is one post going to both accounts. */
    @Test
    public void postForTwoAccountsListsOnce() throws Exception {
        SignedIn.signUp("two@example.com");
        JSONObject design = new JSONObject(Stored.post("brand/companies/1/designs", "{\"width\":1080,\"height\":1080}"));
        JSONObject words = new JSONObject().put("caption", "Launch day").put("text", "Hello");
        Stored.post("schedulepost/", new JSONObject().put("project_id", design.getString("encoded_id"))
                .put("design_id", design.getLong("id")).put("schedule_times", new JSONArray().put("2099-01-01 10:00:00"))
                .put("targets", new JSONArray()
                        .put(new JSONObject().put("social_network_type", "facebook").put("social_network_id", "f1").put("additional_data", words))
                        .put(new JSONObject().put("social_network_type", "twitter").put("social_network_id", "t1").put("additional_data", words)))
                .toString());

        Activity activity = Robolectric.buildActivity(EventAwareContainerActivity.class).setup().get();
        List<Set<ScheduledPost>> loaded = new ArrayList<>();
        ScheduledPostsAndFetchesKt.fetchScheduledPostsFor(activity, false, new String[0], posts -> { loaded.add(posts); return Unit.INSTANCE; });
        SignedIn.waitFor(() -> !loaded.isEmpty());

        assertEquals(1, loaded.get(0).size());
        ScheduledPost post = loaded.get(0).iterator().next();
        assertEquals(2, post.getTargets().size());
        assertEquals("Launch day", post.getCaption());
    }

    /** Signs up, schedules a post "Twice" (as from the web) at [times] to a Facebook account, and opens My posts on
     *  the main screen once it lists the post; returns the first row's options dialog. */
    static ScheduledPostOptions openPostOptions(String email, int rows, String... times) throws Exception {
        SignedIn.signUp(email);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        JSONObject design = new JSONObject(Stored.post("brand/companies/1/designs", "{\"width\":1080,\"height\":1080}"));
        Stored.post("schedulepost/", new JSONObject().put("project_id", design.getString("encoded_id"))
                .put("design_id", design.getLong("id")).put("schedule_times", new JSONArray(times))
                .put("targets", new JSONArray().put(new JSONObject().put("social_network_type", "facebook")
                        .put("social_network_id", "f1").put("additional_data", new JSONObject().put("caption", "Twice").put("text", "Hello"))))
                .toString());
        Schedule schedule = (Schedule) Screen.SCHEDULE.create();
        main.showFragment(schedule, R.id.container, null, true, true);
        SignedIn.waitFor(() -> schedule.getItems().size() == rows);
        schedule.showPostOptions(0, schedule.getView()); // what a row's options button runs (its rows don't bind here)
        ScheduledPostOptions[] options = new ScheduledPostOptions[1];
        SignedIn.waitFor(() -> (options[0] = (ScheduledPostOptions) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ScheduledPostOptions).findFirst().orElse(null)) != null && options[0].getItems().size() > 0);
        return options[0];
    }

    /** Deleting a post scheduled at two times from its options asks first (Delete or Cancel, its times listed), and
     *  only Delete removes it on the server (the dialog's builder step deleted it as the dialog opened). */
    @Test
    public void deletingAPostOfTwoTimesAsksFirst() throws Exception {
        ScheduledPostOptions options = openPostOptions("twotimes@example.com", 2, "2099-01-01 10:00:00", "2099-01-02 10:00:00");
        View empty = options.requireActivity().findViewById(R.id.llEmpty);
        options.onItemClick(options.getItems().indexOf(Action.DELETE_POST), options.getView());
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Thread.sleep(300); // time for a delete the dialog would send on its own
        SignedIn.waitFor(() -> true);
        assertTrue(Stored.get("schedulepost/getposts").contains("Twice"));

        assertEquals(confirm.getContext().getString(R.string.action_delete), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.waitFor(() -> !Stored.get("schedulepost/getposts").contains("Twice"));
        // its last rows gone, My posts shows its empty state (llEmpty: its text and Schedule post)
        SignedIn.waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    /** "Post now" in a post's options sends it at once (Facebook posts directly): the stand-in marks it sent and the
     *  list, fetched again, says it is finished. */
    @Test
    public void postNowSendsThePost() throws Exception {
        ScheduledPostOptions options = openPostOptions("postnow@example.com", 1, "2099-01-01 10:00:00");
        options.onItemClick(options.getItems().indexOf(Action.POST_NOW), options.getView());
        SignedIn.waitFor(() -> Stored.get("schedulepost/getposts").contains("\"posted\":2"));
        SignedIn.waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.finished).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A post's edit screen (SchedulePostActivity, as a post's Edit opens it once its design is loaded; Edit itself asks
     *  for Pro first): Save sends the changed text to the stand-in (schedulepost/editpost) and the screen finishes. */
    @Test
    public void editingAPostSavesItAndFinishes() throws Exception {
        SignedIn.signUp("editpost@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        JSONObject design = new JSONObject(Stored.post("brand/companies/1/designs", "{\"width\":1080,\"height\":1080}"));
        Stored.post("schedulepost/", new JSONObject().put("project_id", design.getString("encoded_id"))
                .put("design_id", design.getJSONArray("pages").getJSONObject(0).getLong("id"))
                .put("schedule_times", new JSONArray().put("2099-01-01 10:00:00"))
                .put("targets", new JSONArray().put(new JSONObject().put("social_network_type", "facebook")
                        .put("social_network_id", "f1").put("additional_data", new JSONObject().put("text", "Hello"))))
                .toString());
        Schedule schedule = (Schedule) Screen.SCHEDULE.create();
        main.showFragment(schedule, R.id.container, null, true, true);
        SignedIn.waitFor(() -> schedule.getItems().size() == 1);
        ScheduledPost post = schedule.getItems().iterator().next();
        // The fetched project is held until the edit screen has read it, as the app's project lists hold theirs: its
        // pages reach the screen through Project.pagesByKey, weakly keyed by the project's id (a GC drops them).
        Project[] fetched = new Project[1];
        FetchProjectKt.fetchProject(main, post.getProjectId(), (project, c) -> {
            EditProjectHandlerKt.handleEditProject(schedule, fetched[0] = (Project) project, post, null, false);
            return Unit.INSTANCE;
        });
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = Shadows.shadowOf(main).getNextStartedActivity()) != null && next[0].hasExtra("item"));
        SchedulePostActivity edit = Robolectric.buildActivity(SchedulePostActivity.class, next[0]).setup().get();
        Reference.reachabilityFence(fetched);
        ((TextView) edit.findViewById(R.id.etText)).setText("Changed");
        edit.findViewById(R.id.bSubmit).performClick();
        SignedIn.waitFor(() -> Stored.get("schedulepost/getposts").contains("\"text\":\"Changed\"") && edit.isFinishing());
    }
}
