/*
 * Starts the desktop features screen with a reason extra, then checks the "Got it" label, that the
 * seats section is hidden and that tapping "Got it" finishes the activity.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.DesktopFeaturesActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class DesktopFeaturesTest {

    /** Job 24: the create screen's button opens the desktop features; a user who can't change the plan sees no seats; "Got it" closes. */
    @Test
    public void desktopFeaturesShowAndClose() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DesktopFeaturesActivity.class).putExtra("argReason", "Add template");
        DesktopFeaturesActivity screen = Robolectric.buildActivity(DesktopFeaturesActivity.class, intent).setup().get();
        // The assertions below read this button, so polling until it is found keeps them from
        // running before the layout exists.
        SignedIn.waitFor(() -> screen.findViewById(R.id.bGotIt) != null);

        TextView gotIt = screen.findViewById(R.id.bGotIt);
        assertEquals(screen.getString(R.string.got_it), gotIt.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.llManageSeats).getVisibility());
        gotIt.performClick();
        // isFinishing turns true as soon as finish() is called, before the activity is destroyed.
        assertTrue(screen.isFinishing());
    }
}
