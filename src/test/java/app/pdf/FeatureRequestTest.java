/*
 * Checks that the feature-request dialog drops a feature once the user has picked it, by opening
 * the dialog twice on a help screen and comparing the list it shows each time.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.HelpCenterActivity;
import com.dorderio.app.utilities.FeedbackAndSupportKt;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class FeatureRequestTest {

    /**
     * Each call opens a new dialog and takes the latest one Robolectric recorded, so the second
     * call sees the list as rebuilt after the first pick.
     */
    private static ListView features(HelpCenterActivity host) {
        FeedbackAndSupportKt.showRequestFeatureDialog(host);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's list view may not exist yet right after the dialog is shown, so this waits
        // for it before the lookup below.
        SignedIn.waitFor(() -> dialog.findViewById(androidx.appcompat.R.id.select_dialog_listview) != null);
        return dialog.findViewById(androidx.appcompat.R.id.select_dialog_listview);
    }

    /** Job 22, "Request a feature": a feature the user asked for is not offered again; "Other" stays last. */
    @Test
    public void requestedFeatureIsNotOfferedAgain() {
        HelpCenterActivity host = Robolectric.buildActivity(HelpCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpCenterActivity.class)).setup().get();
        ListView list = features(host);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(host.getString(R.string.more_templates), String.valueOf(list.getAdapter().getItem(0)));
        // Picks position 0, the first feature; the second dialog then has one entry fewer (6 to
        // 5), starts with the next feature and keeps Other at the last index, 4.
        list.performItemClick(null, 0, 0);

        list = features(host);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(host.getString(R.string.gradients), String.valueOf(list.getAdapter().getItem(0)));
        assertEquals(host.getString(R.string.other), String.valueOf(list.getAdapter().getItem(4)));
    }
}
