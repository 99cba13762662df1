/*
 * Signs up and starts DownloadAndOpenFileService with a URL to the server's status path and the
 * file name "status.json". It then waits until the shadow DownloadManager has recorded one
 * request.
 */
package app.exportprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.ServerConfig;
import com.dorderio.app.network.DownloadAndOpenFileService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A file the download service is asked for (a brand kit item's Download) goes to the system's download manager. */
@RunWith(AppRunner.class)
public class ServiceDownloadTest {

    @Test
    public void requestedFileIsHandedToTheDownloadManager() {
        SignedIn.signUp("service-download-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadAndOpenFileService.class)
                .putExtra("argUrlString", ServerConfig.INSTANCE.baseUrl() + "status").putExtra("item", "status.json");
        // The service's onCreate runs first, then one start command with no flags and start id 1.
        Robolectric.buildService(DownloadAndOpenFileService.class, intent).create().startCommand(0, 1);
        DownloadManager dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // The request count is read from Robolectric's shadow of the system DownloadManager.
        SignedIn.waitFor(() -> shadowOf(dm).getRequestCount() == 1);
    }
}
