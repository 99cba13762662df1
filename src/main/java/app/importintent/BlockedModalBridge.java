package app.importintent;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * JavaScript interface bridge that receives blocked-navigation messages.
 * <p>
 * Page scripts call {@link #showBlockedModal(String)}, which shows the
 * blocked dialog of the {@link GuardedWebViewClient} on the main thread.
 */
public class BlockedModalBridge {

    private final GuardedWebViewClient guard;

    public BlockedModalBridge(GuardedWebViewClient guard) {
        this.guard = guard;
    }

    /**
     * Called from JavaScript when a blocked domain is detected.
     * Schedules the modal display on the main thread.
     *
     * @param domain the blocked domain (not used)
     */
    @JavascriptInterface
    public void showBlockedModal(String domain) {
        // Bridge calls arrive on a background thread, and dialogs must be created on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(this::showModal);
    }

    private void showModal() {
        guard.showBlockedDialog();
    }
}
