package app.create;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.utilities.AccountChecksKt;
import com.dorderio.presentations.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Pair;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class HomeTest {

    /** The lower-cased texts of the shown text views under [v]. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().toLowerCase());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static org.robolectric.android.controller.ActivityController<MainActivity> shown;

    /** Opens the main screen as signing in does (SignIn.mainActivityIntent with the session extras). */
    static MainActivity openMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        shown = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return shown.get();
    }

    /** The main screen closes before the next test signs another user up. */
    @org.junit.After
    public void closeMain() {
        if (shown != null) shown.pause().stop().destroy();
        shown = null;
    }

    /** A signed-in user's main screen is the templates tab; its tabs are the stand-in's template
     * categories, and the shown category's page has its formats and templates. */
    @Test
    public void signedInUserSeesTheServersTemplateCategories() {
        SignedIn.signUp("home-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        View tabs = main.findViewById(R.id.tl);
        List<String> campaigns = Arrays.asList("social media", "print", "presentations");
        SignedIn.waitFor(() -> texts(tabs).containsAll(campaigns));
        assertEquals(campaigns, texts(tabs).subList(0, 3));
        // The shown category's page has a tab per format of that category on the stand-in.
        View page = main.findViewById(R.id.vp);
        SignedIn.waitFor(() -> texts(page).containsAll(Arrays.asList("instagram post", "instagram story", "facebook post")));
        // The first category's (social media's) "All" page, asked with the category's id, lists its four templates on the stand-in.
        SignedIn.waitFor(() -> {
            RecyclerView all = page.findViewById(R.id.rv);
            return all != null && all.getAdapter() != null && all.getAdapter().getItemCount() == 4;
        });
        // Tapping another category's tab shows that category's formats.
        TabLayout categoryTabs = (TabLayout) tabs;
        int print = 0;
        while (!texts(categoryTabs.getTabAt(print).view).contains("print")) print++;
        // Each category tab carries its own test key (create.button.<category key>).
        assertEquals("create.button.print", String.valueOf(categoryTabs.getTabAt(print).getContentDescription()));
        categoryTabs.getTabAt(print).view.performClick();
        int printTab = print;
        SignedIn.waitFor(() -> categoryTabs.getSelectedTabPosition() == printTab
                && texts(page).containsAll(Arrays.asList("flyer", "poster", "business card")));
    }

    /** Fault found: a template cell took the list's whole height (its root matched the list's), so the first row filled
     *  the list and the rows below were never laid out. The first category's All page shows its four templates' cells,
     *  each with its preview (Picasso hands a load on after 200 ms of the app's clock: the clock moves on). */
    @Test
    public void templateCellsShowTheirPreviews() {
        SignedIn.signUp("previews-" + System.nanoTime() + "@example.org");
        View page = openMain().findViewById(R.id.vp);
        SignedIn.waitFor(() -> {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            RecyclerView all = page.findViewById(R.id.rv);
            if (all == null || all.getChildCount() != 4) return false;
            for (int i = 0; i < 4; i++) {
                android.widget.ImageView cover = all.getChildAt(i).findViewById(R.id.ivCover);
                if (cover.getDrawable() == null || cover.getHeight() == 0) return false;
            }
            return true;
        });
    }

    /** Fault found: a format page off screen paused its previews once one loaded, and only a scroll of its list resumed
     *  them. Presentations, tapped for the first time, draws both its cells with their previews. */
    @Test
    public void aCategoryTappedFirstShowsEachCell() {
        SignedIn.signUp("tapped-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> texts(tabs).contains("presentations"));
        int presentations = 0;
        while (!texts(tabs.getTabAt(presentations).view).contains("presentations")) presentations++;
        tabs.getTabAt(presentations).view.performClick();
        View page = main.findViewById(R.id.vp);
        SignedIn.waitFor(() -> {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            RecyclerView list = listOf(page, "Investor pitch deck");
            if (list == null || list.getChildCount() != 2) return false;
            for (int i = 0; i < 2; i++) {
                android.widget.ImageView cover = list.getChildAt(i).findViewById(R.id.ivCover);
                if (cover.getDrawable() == null || cover.getHeight() == 0) return false;
            }
            return true;
        });
    }

    /** The templates list under [v] that holds the template titled [title]. */
    private static RecyclerView listOf(View v, String title) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof com.dorderio.core.base.recycler.RecyclerItemAdapter)
            for (Object item : ((com.dorderio.core.base.recycler.RecyclerItemAdapter<?>) ((RecyclerView) v).getAdapter()).getRecycler().getItems())
                if (item instanceof com.dorderio.app.model.Template && title.equals(((com.dorderio.app.model.Template) item).getTitle())) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = listOf(((ViewGroup) v).getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }

    /** Fault found: the bottom bar's buttons never got their test keys (BottomTab's list of shown tabs stayed empty); now
     *  the templates tab's button carries its key. */
    @Test
    public void bottomBarButtonsCarryTheirTestKeys() {
        SignedIn.signUp("tabkeys-" + System.nanoTime() + "@example.org");
        View bar = openMain().findViewById(R.id.bottomNavigation);
        ArrayList<View> found = new ArrayList<>();
        SignedIn.waitFor(() -> {
            bar.findViewsWithText(found, "mainTabBar.button.create", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !found.isEmpty();
        });
    }

    /** Coming back to the main screen from another screen (its stop and start again) leaves the toolbar's search closed. */
    @Test
    public void comingBackLeavesTheSearchClosed() {
        SignedIn.signUp("back-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        View tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> main.getSearchItem() != null && texts(tabs).contains("print"));
        shown.pause().stop().restart().start().resume();
        long end = System.currentTimeMillis() + 2_000;
        SignedIn.waitFor(() -> main.getSearchItem().isActionViewExpanded() || System.currentTimeMillis() > end);
        org.junit.Assert.assertFalse(main.getSearchItem().isActionViewExpanded());
    }

    /** Fault found: the pages' header count was read from the account anew, so details saved after the pages were
     *  built and before they were first drawn (the account set-up's answers: a slow device) moved every category page
     *  by one, and binding the first one failed (index -1). Drawn then, the first category's page shows its formats. */
    @Test
    public void detailsSavedBeforeTheTabsAreDrawnKeepEachCategorysPage() {
        SignedIn.signUp("details-" + System.nanoTime() + "@example.org");
        shown = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).create().start().resume();
        MainActivity main = shown.get();
        ViewPager pager = main.findViewById(R.id.vp);
        SignedIn.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        boolean[] saved = {false};
        AccountChecksKt.updateUserDetails(main, new Pair[]{new Pair<>("dorderio_general_use", "business")}, new JSONObject(), r -> false,
                () -> { saved[0] = true; return Unit.INSTANCE; });
        SignedIn.waitFor(() -> saved[0]);
        shown.visible();
        SignedIn.waitFor(() -> texts(pager).containsAll(Arrays.asList("instagram post", "facebook post")));
    }
}
