/*
 * Drives OtaGuardDialog, built over a plain Activity and WebView, through progress, failure and
 * hide, and checks the AlertDialog it shows at each step. It runs under Robolectric's own runner
 * with a plain Application, so no sign-up is needed. The main looper is idled after each call so
 * that work posted to it has run before the checks.
 */
package app.importintent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtaGuardDialogTest {

    @Test
    public void progressThenFailureShowsTheirStringsAndRetry() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OtaGuardDialog guard = new OtaGuardDialog(activity, new WebView(activity));

        guard.showProgress(40);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The checks read the dialog's view by position: child 0 is the message, child 1 the
        // progress bar and child 2 the button row.
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        TextView message = (TextView) layout.getChildAt(0);
        String app = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // The progress message is formatted with the application's label.
        assertEquals(activity.getString(StringIds.otaProgressMessage, app), message.getText().toString());
        assertEquals(40, ((ProgressBar) layout.getChildAt(1)).getProgress());

        guard.showFailed();
        shadowOf(Looper.getMainLooper()).idle();
        // The TextView captured during the progress step is checked again. This shows that
        // showFailed rewrites the same dialog's message rather than building a new dialog.
        assertEquals(activity.getString(StringIds.otaFailedMessage), message.getText().toString());
        ViewGroup buttons = (ViewGroup) layout.getChildAt(2);
        // Within the button row, the retry button is the second child.
        Button retry = (Button) buttons.getChildAt(1);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(activity.getString(StringIds.otaRetryLabel), retry.getText().toString());

        guard.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }
}
