package app.create;

import static app.create.HomeTest.openMain;
import static app.create.HomeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.presentations.R;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class SearchTest {

    /** The main screen's toolbar search: a submitted category name shows that category's templates; an unknown one changes nothing. */
    @Test
    public void toolbarSearchShowsTheCategoryAsked() {
        SignedIn.signUp("search-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> main.getSearchItem() != null && main.getSearchItem().isVisible() && texts(tabs).contains("print"));
        main.getSearchItem().expandActionView();
        int selected = tabs.getSelectedTabPosition();
        main.getSearchView().setQuery("no such category", true);
        assertEquals(selected, tabs.getSelectedTabPosition());
        main.getSearchView().setQuery("Print", true);
        View page = main.findViewById(R.id.vp);
        SignedIn.waitFor(() -> texts(tabs.getTabAt(tabs.getSelectedTabPosition()).view).contains("print")
                && texts(page).containsAll(Arrays.asList("flyer", "poster", "business card")));
    }

    /** Fault found: the pages were handed the query as "search_query" and read it as "argSearch", and the templates a
     *  search brought were taken for another list's (the list's key left the query out). A typed word lists the
     *  templates it names: on Social media's All, "sale" Summer sale and "quote" Quote of the day. */
    @Test
    public void typedWordListsItsTemplates() {
        SignedIn.signUp("word-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> main.getSearchItem() != null && main.getSearchItem().isVisible() && texts(tabs).contains("social media"));
        main.getSearchItem().expandActionView();
        View page = main.findViewById(R.id.vp);
        for (String[] query : new String[][] {{"sale", "Summer sale"}, {"quote", "Quote of the day"}}) {
            main.getSearchView().setQuery(query[0], false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            main.getSearchView().setQuery(query[0], true);
            SignedIn.waitFor(() -> {
                androidx.recyclerview.widget.RecyclerView all = page.findViewById(R.id.rv);
                java.util.List<?> items = all == null || !(all.getAdapter() instanceof com.dorderio.core.base.recycler.RecyclerItemAdapter) ? java.util.List.of()
                        : ((com.dorderio.core.base.recycler.RecyclerItemAdapter<?>) all.getAdapter()).getRecycler().getItems();
                return items.size() == 1 && query[1].equals(((com.dorderio.app.model.Template) items.get(0)).getTitle());
            });
        }
    }

    /** Fault found: a category's name was also sent to its format pages as a search word, which no template holds.
     *  "Presentations" lists both presentation templates. */
    @Test
    public void categoryNameListsItsTemplates() {
        SignedIn.signUp("named-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> main.getSearchItem() != null && main.getSearchItem().isVisible() && texts(tabs).contains("presentations"));
        main.getSearchItem().expandActionView();
        main.getSearchView().setQuery("Presentations", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        main.getSearchView().setQuery("Presentations", true);
        View page = main.findViewById(R.id.vp);
        SignedIn.waitFor(() -> {
            if (tabs.getSelectedTabPosition() < 0 || !texts(tabs.getTabAt(tabs.getSelectedTabPosition()).view).contains("presentations")) return false;
            androidx.recyclerview.widget.RecyclerView list = page.findViewById(R.id.rv);
            java.util.List<?> items = list == null || !(list.getAdapter() instanceof com.dorderio.core.base.recycler.RecyclerItemAdapter) ? java.util.List.of()
                    : ((com.dorderio.core.base.recycler.RecyclerItemAdapter<?>) list.getAdapter()).getRecycler().getItems();
            java.util.Set<String> titles = new java.util.HashSet<>();
            for (Object item : items) titles.add(((com.dorderio.app.model.Template) item).getTitle());
            return titles.equals(java.util.Set.of("Team update slides", "Investor pitch deck"));
        });
    }

    /** Fault found: the text typed was kept as the pages' query after the suggestions' pause (200 ms), so its submit
     *  was skipped as unchanged. Two typed searches, each submitted after the pause, show what they name: a format
     *  (Poster: the category holding it, Print; a typed query did not filter the pages) and then a category. */
    @Test
    public void typedSearchesShowTheCategoriesNamed() {
        SignedIn.signUp("typed-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> main.getSearchItem() != null && main.getSearchItem().isVisible() && texts(tabs).contains("presentations"));
        main.getSearchItem().expandActionView();
        for (String[] query : new String[][] {{"Poster", "print"}, {"Presentations", "presentations"}}) {
            main.getSearchView().setQuery(query[0], false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            main.getSearchView().setQuery(query[0], true);
            SignedIn.waitFor(() -> tabs.getSelectedTabPosition() >= 0 && texts(tabs.getTabAt(tabs.getSelectedTabPosition()).view).contains(query[1]));
        }
    }
}
