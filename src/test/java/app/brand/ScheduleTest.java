package app.brand;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import app.start.SignedIn;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.EventAwareContainerActivity;
import com.dorderio.app.model.Cache;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(BrandRunner.class)
public class ScheduleTest {

    /** Job 11: "My posts" loads the user's scheduled posts from the server, which keeps one post per account and
     *  time: a design scheduled (from the web) for two accounts at once is one post going to both accounts. */
    @Test
    public void postForTwoAccountsListsOnce() throws Exception {
        Cache.INSTANCE.setFavorites(null);
        SignedIn.signUp("two@example.com");
        JSONObject design = new JSONObject(Stored.post("brand/companies/1/designs", "{\"width\":1080,\"height\":1080}"));
        JSONObject words = new JSONObject().put("caption", "Launch day").put("text", "Hello");
        Stored.post("schedulepost/", new JSONObject().put("project_id", design.getString("encoded_id"))
                .put("design_id", design.getLong("id")).put("schedule_times", new JSONArray().put("2099-01-01 10:00:00"))
                .put("targets", new JSONArray()
                        .put(new JSONObject().put("social_network_type", "facebook").put("social_network_id", "f1").put("additional_data", words))
                        .put(new JSONObject().put("social_network_type", "twitter").put("social_network_id", "t1").put("additional_data", words)))
                .toString());

        Intent tab = Screen.SCHEDULE.getIntent().setClass(RuntimeEnvironment.getApplication(), EventAwareContainerActivity.class);
        Robolectric.buildActivity(EventAwareContainerActivity.class, tab).setup().get();
        SignedIn.waitFor(() -> Cache.INSTANCE.getFavorites() != null);

        assertEquals(1, Cache.INSTANCE.getFavorites().size());
        assertEquals(2, Cache.INSTANCE.getFavorites().get(0).getTargets().size());
        assertEquals("Launch day", Cache.INSTANCE.getFavorites().get(0).getCaption());
    }
}
