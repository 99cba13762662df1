/*
 * Seeds two designs on the server and makes only one public. It then opens the community pager in
 * the main screen and waits for its Explore page to load items; only the public design's name may
 * be listed. The explore helper finds that page among the pager's fragments, and the list is cut
 * to Project items before comparing.
 */
package app.brand;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.ExploreProjects;
import com.dorderio.app.model.Project;
import com.dorderio.core.fragment.PagerScreenFragment;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.presentations.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(AppRunner.class)
public class CommunityTest {

    /** Job 19: the community's Explore page lists the designs their makers made public, and no private one. */
    @Test

    public void exploreListsPublicDesigns() throws Exception {
        SignedIn.signUp("community@example.com");
        // The first post's response is kept for the id that the public switch below needs; the
        // second design stays private.
        JSONObject shared = new JSONObject(Stored.post("brand/companies/1/designs", "{\"name\":\"Open day\",\"width\":1080,\"height\":1080}"));
        Stored.post("brand/companies/1/designs", "{\"name\":\"Private draft\",\"width\":1080,\"height\":1080}");
        Stored.put("brand/companies/1/designs/" + shared.getLong("id"), "{\"is_public\":true}");

        // These extras match the ones the app uses when it opens the main screen after a sign-in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        PagerScreenFragment community = (PagerScreenFragment) Screen.COMMUNITY.create();
        main.showFragment(community, R.id.container, null, true, true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // explore() is null until the pager has made its pages, so that is checked before its
        // items are read.
        SignedIn.waitFor(() -> explore(community) != null && !explore(community).getItems().isEmpty());

        List<String> names = new ArrayList<>();
        for (Object item : explore(community).getItems()) if (item instanceof Project) names.add(((Project) item).getName());
        // The app keeps design names lower-cased (makeProjectFromJson).
        assertEquals(Collections.singletonList("open day"), names);
    }

    private static ExploreProjects explore(PagerScreenFragment pager) {
        // valueAt walks the pager's pages by position; the first Explore page found is returned,
        // or null when none exists yet.
        for (int i = 0; i < pager.getFragments().size(); i++) {
            ScreenFragment page = pager.getFragments().valueAt(i);
            if (page instanceof ExploreProjects) return (ExploreProjects) page;
        }
        return null;
    }
}
