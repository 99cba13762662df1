package app.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.template.Templates;
import com.dorderio.app.model.Template;
import androidx.fragment.app.FragmentManager;
import org.robolectric.shadows.ShadowToast;
import com.dorderio.presentations.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// The tap test runs last: after it, the category tabs of a new main screen lose their test keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    /** A tapped free template whose create the server refuses (a template it no longer has: 404) ends in
     * TemplateActions.createDesign's answer: the error toast, no editor and no Retry. */
    @Test
    public void tappedTemplateWhoseCreateIsRefusedShowsTheError() {
        SignedIn.signUp("tap-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        RecyclerView[] all = new RecyclerView[1];
        SignedIn.waitFor(() -> (all[0] = main.findViewById(R.id.vp).findViewById(R.id.rv)) != null
                && all[0].getAdapter() != null && all[0].getAdapter().getItemCount() == 4);
        Templates list = FragmentManager.findFragment(all[0]);
        int at = 0;
        while (!(list.getItems().get(at) instanceof Template) || ((Template) list.getItems().get(at)).isPremium()) at++;
        ((Template) list.getItems().get(at)).setId(999999L);
        while (shadowOf(main).getNextStartedActivity() != null) { }
        list.onItemClick(at, list.requireView());
        String error = main.getString(R.string.we_could_not_process_your_request_at_this_time);
        SignedIn.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
