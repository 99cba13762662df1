/*
 * Shows a non-cancelable progress dialog whose state is driven by page script through four
 * JavaScript interface methods. Each posts to the main looper, where a private method builds the
 * dialog if needed, updates it and logs instead of throwing. The skip and retry buttons call back
 * into the page by evaluating window.__otaGuardSkip or window.__otaGuardRetry, each guarded so a
 * missing function does nothing. The dialog and its views are created once and reused across hide
 * and show.
 */
package app.importintent;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal loading dialog for OTA update tasks.
 * <p>
 * Blocks user interaction during an update with a progress bar,
 * skip (continue anyway) and retry (on failure) buttons.
 * <p>
 * {@link #skipButton} and {@link #retryButton} are null until the first
 * {@link #showProgress} (or {@link #showFailed}) call creates the dialog.
 */
public class OtaGuardDialog {

    /**
     * Supplies resources, display density and the app label; its finishing state blocks
     * dialog.show().
     */
    private final Activity activity;
    /**
     * Receives the skip and retry callbacks as evaluated script.
     */
    private final WebView webView;
    /**
     * Null until buildDialog runs; once set, messageView, progressBar and both buttons are set
     * too, and it is never cleared.
     */
    private AlertDialog dialog;
    private TextView messageView;
    private ProgressBar progressBar;
    private Button skipButton;
    private Button retryButton;

    public OtaGuardDialog(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    private String getAppName() {
        return activity.getApplicationInfo()
            .loadLabel(activity.getPackageManager()).toString();
    }

    /**
     * Idempotent, so every state method calls it first. pad converts 20dp to pixels, e.g. density
     * 2.0 gives 40px sides and 20px top and bottom.
     */
    private void buildDialog() {
        if (dialog != null) return;

        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);

        messageView = new TextView(activity);
        messageView.setText(activity.getString(StringIds.otaProgressMessage, getAppName()));
        layout.addView(messageView);

        // Horizontal determinate bar on a 0 to 100 scale, so showProgress percent values map
        // directly.
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        pbParams.topMargin = pad / 2;
        layout.addView(progressBar, pbParams);

        LinearLayout buttonBar = new LinearLayout(activity);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(android.view.Gravity.END);

        skipButton = new Button(activity);
        skipButton.setText(activity.getString(StringIds.otaSkipLabel));
        // Both buttons start hidden; only showFailed, or showSkip while the dialog is showing,
        // make skip visible.
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(this::onSkipClicked);
        buttonBar.addView(skipButton);

        retryButton = new Button(activity);
        retryButton.setText(activity.getString(StringIds.otaRetryLabel));
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(this::onRetryClicked);
        buttonBar.addView(retryButton);

        LinearLayout.LayoutParams bbParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(buttonBar, bbParams);

        // No back-button or outside-touch cancel, so hideDialog is the only place the dialog is
        // dismissed.
        dialog = new AlertDialog.Builder(activity)
            .setTitle(activity.getString(StringIds.otaDialogTitle, getAppName()))
            .setView(layout)
            .setCancelable(false)
            .create();

        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Does not dismiss the dialog; only hideDialog does.
     */
    private void onSkipClicked(View v) {
        webView.evaluateJavascript(
            "window.__otaGuardSkip && window.__otaGuardSkip()", null);
    }

    private void onRetryClicked(View v) {
        // Reset the dialog to its progress state before retrying.
        renderProgress(0);
        // Called after renderProgress(0) so the failed message and retry button are gone before
        // the page starts again.
        webView.evaluateJavascript(
            "window.__otaGuardRetry && window.__otaGuardRetry()", null);
    }

    /**
     * Also hides both buttons so the next show starts without them; the built dialog is kept for
     * reuse.
     */
    private void hideDialog() {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            if (skipButton != null) skipButton.setVisibility(View.GONE);
            if (retryButton != null) retryButton.setVisibility(View.GONE);
        } catch (Throwable e) {
            Log.w("OtaGuard", "hide() ignored: " + e.getMessage());
        }
    }

    private void showFailedState() {
        try {
            buildDialog();
            messageView.setText(activity.getString(StringIds.otaFailedMessage));
            progressBar.setVisibility(View.GONE);
            // The failed message set here is replaced by renderProgress on the next progress call.
            retryButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.VISIBLE);
            // Skipping show() for a finishing activity avoids attaching a window to it.
            if (!dialog.isShowing() && !activity.isFinishing()) dialog.show();
        } catch (Throwable e) {
            Log.w("OtaGuard", "showFailed() ignored: " + e.getMessage());
        }
    }

    private void updateProgress(int percent) {
        try {
            renderProgress(percent);
        } catch (Throwable e) {
            Log.w("OtaGuard", "showProgress() ignored: " + e.getMessage());
        }
    }

    private void showSkipButton() {
        try {
            // Has no effect unless the dialog is showing, so a showSkip before the first progress
            // or failure call is lost; a non-null dialog implies skipButton is set.
            if (dialog != null && dialog.isShowing()) {
                skipButton.setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            Log.w("OtaGuard", "showSkip() ignored: " + e.getMessage());
        }
    }

    /** Update progress bar state and show the dialog. */
    private void renderProgress(int percent) {
        buildDialog();
        messageView.setText(activity.getString(StringIds.otaProgressMessage, getAppName()));
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(percent);
        // Retry is hidden but skip is left as it was, so a skip shown earlier stays visible during
        // renewed progress.
        retryButton.setVisibility(View.GONE);
        if (!dialog.isShowing() && !activity.isFinishing()) dialog.show();
    }

    // ── JS interface methods (called from background threads) ──

    @JavascriptInterface
    public void showProgress(int percent) {
        // Interface calls arrive off the main thread, so each is posted to the main looper before
        // touching views.
        new Handler(Looper.getMainLooper()).post(() -> updateProgress(percent));
    }

    @JavascriptInterface
    public void hide() {
        new Handler(Looper.getMainLooper()).post(this::hideDialog);
    }

    @JavascriptInterface
    public void showFailed() {
        new Handler(Looper.getMainLooper()).post(this::showFailedState);
    }

    @JavascriptInterface
    public void showSkip() {
        new Handler(Looper.getMainLooper()).post(this::showSkipButton);
    }
}
