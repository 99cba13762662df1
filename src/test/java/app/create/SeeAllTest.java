package app.create;

import static app.create.HomeTest.openMain;

import android.view.View;
import androidx.fragment.app.Fragment;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.BottomTab;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.create.Formats;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class SeeAllTest {

    /** Fault found: the All tab's template sections had no see-all (TemplateSectionSeeAll was created by nothing); a section's see-all opens its category's formats. */
    @Test
    public void sectionSeeAllOpensItsCategorysFormats() {
        SignedIn.signUp("see-all-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        main.showTab(BottomTab.MORE);
        View[] seeAll = new View[1];
        SignedIn.waitFor(() -> (seeAll[0] = main.findViewById(R.id.bSeeAll)) != null && seeAll[0].isShown());
        seeAll[0].performClick();
        SignedIn.waitFor(() -> shown(main.getSupportFragmentManager().getFragments()));
    }

    /** Whether a Formats screen opened for the social media category is among [fragments] or their children. */
    private static boolean shown(java.util.List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof Formats && f.getArguments() != null && "social_media".equals(f.getArguments().getString("item")) && f.isAdded())
                return true;
            if (f.isAdded() && shown(f.getChildFragmentManager().getFragments())) return true;
        }
        return false;
    }
}
