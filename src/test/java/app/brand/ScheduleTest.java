package app.brand;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.EventAwareContainerActivity;
import com.dorderio.app.model.ScheduledPost;
import com.dorderio.app.utilities.UtilsKt_11Kt;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class ScheduleTest {

    /** Job 11: "My posts" loads the user's scheduled posts from the server (through fetchScheduledPosts, as its list
     *  does), which keeps one post per account and time: a design scheduled (from the web) for two accounts at once
     *  is one post going to both accounts. (The list itself can't be shown yet: its calendar library's classes
     *  don't load, see /work/notes/s9/brand.md.) */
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
        UtilsKt_11Kt.fetchScheduledPostsFor(activity, false, new String[0], posts -> { loaded.add(posts); return Unit.INSTANCE; });
        SignedIn.waitFor(() -> !loaded.isEmpty());

        assertEquals(1, loaded.get(0).size());
        ScheduledPost post = loaded.get(0).iterator().next();
        assertEquals(2, post.getTargets().size());
        assertEquals("Launch day", post.getCaption());
    }
}
