/*
 * Runs a provider's OAuth2 sign-in, and optionally sign-out, inside a WebView and reports the
 * authorization code when the flow finishes. handleExternalUrl watches for the server redirect,
 * checks its state parameter and stores the code. onPageLoaded then marks the fragment authorized,
 * posts the code as an event and leaves the screen. In the logout flow, the logout page is loaded
 * first. Its arrival switches the flow to authorization, and the history is cleared on the next
 * page. Pages that open a new window get a separate popup WebView on top.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.os.Message
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.WebScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.createWebView
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.setUp
import com.dorderio.core.util.showFragmentToast
import com.dorderio.presentations.R

@StabilityInferred(parameters = 0)
class OAuth2 : WebScreenFragment() {
    override val screen = Screen.OAUTH2

    /**
     * Only the logout flow with a non-empty logout URL starts on the logout page; every other case
     * starts on the provider's authorization URL built around authUrl.
     */
    override fun getInitialUrl(): String =
        if (arguments?.getBoolean("argLogOutFlow") == true && network.logOutUrl().isNotEmpty())
            network.logOutUrl()
        else
            network.authorizationUrl(authUrl)

    lateinit var network: App
    private var authCode: String? = null
    private var clearHistoryPending = false
    private var authorized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The provider comes from the fragment arguments as an App enum name; an unknown name
        // makes valueOf throw, and a missing one fails the non-null assertion.
        network = App.valueOf(Logger2.stringArgument(this)!!)
    }

    override fun onResume() {
        super.onResume()

        // If the fragment comes back to the foreground after the code was already delivered, it
        // leaves again instead of showing the web page.
        if (authorized) {
            goBack2()
        }
    }

    override fun shouldInterceptBack(): Boolean {
        return authorized
    }

    override fun onPageLoaded(url: String) {
        // Any main-frame page load dismisses a popup window that a login page opened.
        popupWebView?.let {
            (view as? ViewGroup)?.removeView(it)
            popupWebView = null
        }

        // Copied to a local so the null check below smart-casts it for the event.
        val authCode = authCode

        if (url.startsWith(authUrl) && authCode != null) {
            authorized = true

            // The event is delayed 100 ms; it carries the code, this screen's id and the provider.
            Event("cmdOAuth2Authorized", authCode, Logger2.screenId(this), arg = network).postDelayed(100L)

            goBack2()
        } else if (url == network.logOutUrl() || url.contains("logout") || url.removeSuffix("/").count { it == '/' } == 2) {
            val args = arguments

            if (args?.getBoolean("argLogOutFlow") == true) {
                webView.stopLoading()
                clearHistoryPending = true
                // Clearing the flag makes getInitialUrl return the authorization URL, so the
                // reload below starts sign-in instead of logging out again.
                args.putBoolean("argLogOutFlow", false)

                if (network == App.INSTAGRAM)
                    Prefs.remove(Prefs.preferences(null), "prefsKeyInstagramSignedIn")

                loadUrl2(getInitialUrl())
            }
        } else if (clearHistoryPending) {
            clearHistoryPending = false
            webView.clearHistory()
        }
    }

    val authUrl get() =
        when (network) {
            // Instagram uses its own callback path; other providers use schedulepost/ followed by
            // the lowercased enum name, e.g. schedulepost/facebook for a FACEBOOK entry.
            App.INSTAGRAM -> "${ServerConfig.baseUrl()}load/api/auth/instagram"
            else -> "${ServerConfig.baseUrl()}schedulepost/${network.nameLowercase()}"
        }

    override fun handleExternalUrl(url: String): Boolean {
        return if (url.startsWith(authUrl)) {
            Logger2.info("Authorize: Redirect to $authUrl")

            val uri = parseUri(url)
            val state = uri.getQueryParameter("state")
            val stateToken = network.stateToken()

            // A state that differs from the provider's token, or is missing, rejects the redirect
            // with an error toast and keeps it from loading.
            if (state != stateToken) {
                Logger2.error(Exception("Authorize: State token was tampered with ($state != $stateToken)"))
                showFragmentToast(getTextResource(R.string.terrible_failure) + "\n" + getTextResource(R.string.please_try_again_soon))

                true
            } else {
                authCode = uri.getQueryParameter("code")

                // With no code, the redirect carries either an error parameter or nothing, the
                // latter read as the user declining; either way the screen closes.
                if (authCode == null) {
                    val error = uri.getQueryParameter("error")

                    if (error != null)
                        Logger2.warn("Authorize: Error during authorization - $error")
                    else
                        Logger2.info("Authorize: User declined authorization")

                    goBack2()

                    true
                } else {
                    Logger2.info("Authorize: Authorization code received")

                    // Only Instagram's redirect is kept from loading
                    network == App.INSTAGRAM
                }
            }
        } else
            false
    }

    private var popupWebView: WebView? = null

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        webView.apply {
            // Multiple-window support makes the WebView call onCreateWindow for pages that open
            // popups.
            settings.setSupportMultipleWindows(true)
            webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    (view as? ViewGroup)?.removeView(window)
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    Logger2.warn("WebView Console: ${consoleMessage.message()} -- ${consoleMessage.lineNumber()} : ${consoleMessage.sourceId()}")

                    return true
                }

                override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    // The popup is built on the main thread after this returns true. The transport
                    // message is only sent once the new WebView is attached to the fragment's root
                    // view.
                    lifecycleScope.launchOnMain {
                        popupWebView = view.context.createWebView(true)
                        popupWebView!!.setUp()

                        (this@OAuth2.view as? ViewGroup)?.addView(popupWebView)
                        (resultMsg.obj as WebView.WebViewTransport).webView = popupWebView
                        resultMsg.sendToTarget()

                        // Every navigation inside the popup is loaded in the popup itself rather
                        // than handed to the app or another browser.
                        popupWebView?.webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                view.loadUrl(request.url.toString())

                                return true
                            }

                            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                                url?.let {
                                    view.loadUrl(it)
                                }

                                return true
                            }
                        }
                    }

                    return true
                }
            }
        }
    }
}
