/*
 * Wraps another WebViewClient, forwarding page, error and request-interception callbacks to it
 * while filtering navigations in shouldOverrideUrlLoading. A navigation is checked in order:
 * non-web schemes are routed into the page or handed to other apps, hostless and localhost URLs go
 * straight to the delegate, listed payment hosts and checkout./pay. hosts show the blocked dialog,
 * and anything matching no trusted entry is dropped silently. Main-frame http(s) loads that pass
 * are reloaded with mode and platform query parameters before the delegate sees them. After each
 * page finishes a guard script from the assets runs in it, and render crashes trigger at most one
 * screen recreation per 30-second window.
 */
package app.importintent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * WebViewClient wrapper that adds navigation guards and forwards all
 * lifecycle callbacks to a delegate client.
 */
public class GuardedWebViewClient extends WebViewClient {

    /** External hosts (and their subdomains) that must be blocked. */
    private static final List<String> externalHosts = Arrays.asList(
        "stripe.com",
        "checkout.stripe.com",
        "pay.stripe.com",
        "paypal.com",
        "paypal.me",
        "buy.itunes.apple.com",
        "play.google.com",
        "gumroad.com",
        "lemonsqueezy.com",
        "paddle.com",
        "ko-fi.com",
        "patreon.com",
        "buymeacoffee.com"
    );

    /**
     * Matched with startsWith against the lowercased host, so any host beginning with one of these
     * labels is blocked whatever its domain, e.g. checkout.shop.test; studio.example hosts skip
     * this check.
     */
    private static final List<String> paymentHostPrefixes = Arrays.asList(
        "checkout.",
        "pay."
    );

    /** Hosts, optionally with a path prefix, that navigation is allowed to. */
    private static final List<String> trustedAuthHosts = Arrays.asList(
        "*.codemagic.io",
        "*.github.com",
        "github.com",
        "*.githubusercontent.com",
        "*.teamcity.com",
        "*.amazonaws.com",
        "*.storage.googleapis.com",
        "*.supabase.co",
        "accounts.google.com",
        "appleid.apple.com",
        "login.microsoftonline.com",
        "*.codemagic.io",
        "*.github.com",
        "github.com",
        "*.githubusercontent.com",
        "*.teamcity.com",
        "*.amazonaws.com",
        "*.storage.googleapis.com",
        "*.supabase.co",
        "accounts.google.com",
        "appleid.apple.com",
        "login.microsoftonline.com",
        "studio.example/terms",
        "studio.example/privacy",
        "studio.example/cookie-policy",
        "studio.example/legal/",
        "partner.example/terms",
        "partner.example/privacy",
        "partner.example/cookie-policy",
        "partner.example/legal/",
        "partner.example/cards/",
        "www.dropbox.com/oauth2/authorize",
        "login.live.com",
        "*.sharepoint.com",
        "onedrive.live.com",
        "apis.google.com",
        "docs.google.com",
        "drive.google.com"
    );

    /**
     * Used to read assets and strings, build the blocked dialog, start external activities and,
     * when it is an Activity, recreate it after a renderer crash.
     */
    private final Context context;
    /**
     * Receives every callback this class overrides, and decides navigations that pass the guards
     * or have no host.
     */
    private final WebViewClient delegate;

    /**
     * Uptime in milliseconds that opened the current crash window; starting at 0 means any crash
     * after more than 30 seconds of uptime opens a new window.
     */
    private long lastCrashTime = 0;
    /**
     * Render crashes counted within the current window; only the value 1 triggers recovery.
     */
    private int crashCount = 0;

    public GuardedWebViewClient(Context context, WebViewClient delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    /**
     * Reads the whole guard script into one buffer sized by available() and runs it in the current
     * page with no result callback; any exception, including a missing asset, leaves the page
     * without the script.
     */
    private void injectGuardScript(WebView view) {
        try {
            InputStream is = context.getAssets().open("public/guards.js");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String script = new String(buffer, "UTF-8");
            view.evaluateJavascript(script, null);
        } catch (Exception ignored) {
            // A missing or unreadable guard script is ignored.
        }
    }

    /**
     * True when some entry accepts both host and path. An entry without '/' accepts any path; a
     * path part ending in '/' is a prefix, so 'studio.example/legal/' accepts '/legal/tos';
     * otherwise the path must equal it or continue after a slash, so '/terms' accepts '/terms' and
     * '/terms/x' but not '/termsx'. Hosts are compared as the lowercased value the caller passes,
     * paths case-sensitively.
     */
    private boolean isTrustedUrl(String host, String path) {
        if (path == null) path = "/";
        for (String entry : trustedAuthHosts) {
            int slashIdx = entry.indexOf('/');
            String hostPart = (slashIdx >= 0) ? entry.substring(0, slashIdx) : entry;
            String pathPart = (slashIdx >= 0) ? entry.substring(slashIdx) : null;

            boolean hostMatches;
            // A '*.' entry matches the bare domain and any subdomain: '*.github.com' accepts
            // 'github.com' and 'api.github.com' but not 'mygithub.com', because the suffix keeps
            // its leading dot.
            if (hostPart.startsWith("*.")) {
                String base = hostPart.substring(1); // e.g. ".codemagic.io"
                String bare = hostPart.substring(2);  // e.g. "codemagic.io"
                hostMatches = host.endsWith(base) || host.equals(bare);
            } else {
                hostMatches = host.equals(hostPart);
            }
            if (!hostMatches) continue;

            if (pathPart == null) return true;
            if (pathPart.endsWith("/")) {
                if (path.startsWith(pathPart)) return true;
            } else {
                if (path.equals(pathPart) || path.startsWith(pathPart + "/")) return true;
            }
        }
        return false;
    }

    /**
     * Package-private so BlockedModalBridge can show it from page scripts as well as the
     * navigation guard; the message is formatted with the studio.example domain and the OK button
     * only dismisses.
     */
    void showBlockedDialog() {
        new AlertDialog.Builder(context)
            .setTitle(context.getString(StringIds.blockedTitle))
            .setMessage(context.getString(StringIds.blockedMessage, "studio.example"))
            .setPositiveButton(context.getString(android.R.string.ok), null)
            .show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        delegate.onPageFinished(view, url);
        // Runs after the delegate on every finished page, since each new document starts without
        // the script.
        injectGuardScript(view);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        long now = SystemClock.uptimeMillis();
        // Crashes more than 30 seconds apart start a new window, so only the first crash in each
        // window recreates the screen with a new WebView.
        if (now - lastCrashTime > 30000) {
            lastCrashTime = now;
            crashCount = 0;
        }
        crashCount++;
        // Only the first crash in a window detaches and destroys the dead WebView and recreates
        // the Activity; e.g. crashes at uptime 100000 and 110000 recreate once, while one at
        // 140001 opens a new window and recreates again.
        if (view != null && crashCount == 1) {
            try {
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
            } catch (Exception ignored) {}
            if (context instanceof Activity) ((Activity) context).recreate();
        }
        // Returning true reports the crash as handled, which keeps the app process alive; later
        // crashes in the same window are absorbed without recovery.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Resource requests are left entirely to the delegate; the host guards apply only through
        // shouldOverrideUrlLoading.
        return delegate.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // ── Custom-scheme interception ──
        // Links in the app's own scheme are routed into the page via
        // history.pushState; other custom schemes are opened externally.
        Uri url = request.getUrl();
        String scheme = url.getScheme();
        // Any scheme outside the web and in-app set is handled here and never reaches the delegate
        // or the host checks.
        if (scheme != null
                && !scheme.equals("https") && !scheme.equals("http")
                && !scheme.equals("capacitor") && !scheme.equals("about")
                && !scheme.equals("blob") && !scheme.equals("data")
                && !scheme.equals("file")) {

            String appScheme = null;
            // A missing resource leaves appScheme null, so every custom scheme is then opened
            // externally.
            try { appScheme = context.getString(StringIds.appScheme); }
            catch (Exception ignored) {}

            if (appScheme != null && scheme.equalsIgnoreCase(appScheme)) {
                String path = url.getPath();
                if (path == null || path.isEmpty()) path = "/";
                String query = url.getQuery();
                String pushed = path + (query != null ? "?" + query : "");
                // Backslashes are escaped before quotes so the added escapes are not doubled,
                // keeping the URL inside the single-quoted string; the popstate event lets page
                // routing react to the new location.
                String js = "window.history.pushState(null,'','"
                    + pushed.replace("\\", "\\\\").replace("'", "\\'")
                    + "');window.dispatchEvent(new PopStateEvent('popstate',{bubbles:true}))";
                view.evaluateJavascript(js, null);
                return true;
            }

            // Non-app custom scheme — open externally
            try {
                // NEW_TASK is added because the context need not be an Activity; with no app to
                // handle the link it is dropped quietly and the navigation stays cancelled.
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {}
            return true;
        }

        // Requests without a host and localhost requests go to the delegate
        String host = request.getUrl().getHost();
        // URLs without a host, such as data: URLs, skip every host rule.
        if (host == null) return delegate.shouldOverrideUrlLoading(view, request);

        String hostLower = host.toLowerCase();
        if (hostLower.equals("localhost")) return delegate.shouldOverrideUrlLoading(view, request);

        // Block external hosts
        if (hostLower.equals("studio.example") || hostLower.endsWith(".studio.example")) {
            // allow
        } else {
            for (String blocked : externalHosts) {
                if (hostLower.equals(blocked) || hostLower.endsWith("." + blocked)) {
                    showBlockedDialog();
                    return true;
                }
            }
            for (String prefix : paymentHostPrefixes) {
                if (hostLower.startsWith(prefix)) {
                    showBlockedDialog();
                    return true;
                }
            }
        }

        // Hosts that pass the block lists but match no trusted entry are cancelled without a
        // dialog.
        if (!isTrustedUrl(hostLower, request.getUrl().getPath())) {
            return true;
        }

        // Append mode=app&platform=native to main-frame http(s) requests
        // that do not already carry these query parameters.
        String scheme2 = request.getUrl().getScheme();
        // scheme2 can only be null, web or in-app here, since other non-null schemes returned
        // earlier; subframe loads keep their URL.
        if ((scheme2 == null || scheme2.equals("https") || scheme2.equals("http"))
                && request.isForMainFrame()) {
            Uri currentUrl = request.getUrl();
            boolean modeSet = currentUrl.getQueryParameter("mode") != null;
            boolean platformSet = currentUrl.getQueryParameter("platform") != null;

            // Only missing parameters are appended, so a URL with mode=web keeps it and gains only
            // platform=native; one with both goes to the delegate.
            if (!modeSet || !platformSet) {
                Uri.Builder builder = currentUrl.buildUpon();
                if (!modeSet)
                    builder.appendQueryParameter("mode", "app");
                if (!platformSet)
                    builder.appendQueryParameter("platform", "native");
                final String targetUrl = builder.build().toString();
                // The new URL is loaded on a later turn of the view's queue, after this callback
                // has cancelled the original navigation by returning true.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(targetUrl);
                    }
                });
                return true;
            }
        }

        return delegate.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        delegate.onReceivedError(view, request, error);
    }
}
