package start;

// The device's foreground services (not a test): a Robolectric shadow of android.app.Service whose startForeground
// does what Android's ActiveServices does when a service in the foreground posts its notification under another id:
// the notification it showed before goes (Robolectric's keeps both posted). A notification detached with
// STOP_FOREGROUND_DETACH is no longer the service's and stays. The start host and the tests
// (src/test/resources/robolectric.properties) install it.

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {

    @Implementation
    @Override
    protected void startForeground(int id, Notification notification) throws Exception {
        int shown = getLastForegroundNotificationId();
        if (isLastForegroundNotificationAttached() && shown != id)
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(shown);
        super.startForeground(id, notification);
    }
}
