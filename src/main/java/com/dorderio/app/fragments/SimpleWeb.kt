/*
 * Web screen that intercepts links the page tries to open and routes billing, downgrade and
 * contact links to native app flows. It also keeps the in-app marker on same-server links and lets
 * app-scheme, intent and Play Store links through. handleExternalUrl returns true when the URL was
 * consumed and false to let default handling proceed. On creation, cookies are set before the base
 * screen setup runs.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.canUseVideoFeatures
import com.dorderio.app.utilities.getOrderIds
import com.dorderio.app.utilities.hasCompaniesOrBusinessRole
import com.dorderio.app.utilities.openSubscriptionsInStore as manageSubscriptions
import com.dorderio.app.utilities.setCookies
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.WebScreenFragment
import com.dorderio.core.util.launchUrl
import com.dorderio.core.util.logException
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.util.uri
import com.dorderio.core.util.urlArgument
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 0)
class SimpleWeb : WebScreenFragment() {

    override fun handleExternalUrl(url: String): Boolean {
        when {
            // Existing orders open store subscription management. Otherwise, video-capable users
            // without a company or business role go to the downgrade flow. Everyone else gets the
            // link in a browser; the store URL itself is replaced by the help site's plans-billing
            // page.
            url.endsWith("/plans-billing") || url == "https://play.google.com/store/account/subscriptions" -> {
                activity?.run {
                    when {
                        getOrderIds().isNotEmpty() -> manageSubscriptions()
                        canUseVideoFeatures() && !hasCompaniesOrBusinessRole() -> RedirectTarget.DOWNGRADE.go(this)
                        url != "https://play.google.com/store/account/subscriptions" -> launchUrl(url, *App.browserArgs())
                        else -> launchUrl((AppInfo.helpUrl() ?: "https://help.app.example/") + "plans-billing", *App.browserArgs())
                    }
                }
            }
            url.endsWith("/downgrade") -> {
                if (canUseVideoFeatures() && !hasCompaniesOrBusinessRole())
                    activity?.let { RedirectTarget.DOWNGRADE.go(it) }
            }
            url.startsWith(ServerConfig.webUrl() + "contact") -> {
                val support = try {
                    // For example, type=live_bug becomes LIVE_BUG. An unknown name makes valueOf
                    // throw and falls back to LIVE_BUG, as does a missing parameter.
                    url.uri.getQueryParameter("type")?.toUpperCaseUS()?.let { Support.valueOf(it) }
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logException(6, e)
                    null
                } ?: Support.LIVE_BUG

                // Tags the feedback with the page it was opened from.
                activity?.showFeedbackForm(support) { joData ->
                    joData.put("reason", "redirect_from_static_page").put("original_url", urlArgument)
                }
            }
            // When this page was opened with ?app=1, links back to the same server keep that
            // marker and load inside this screen.
            !url.endsWith("?app=1") && url.startsWith(ServerConfig.webUrl()) && urlArgument?.endsWith("?app=1") == true ->
                loadUrl2(url + "?app=1")
            else -> {
                if (!url.startsWith(getTextResource(R.string.app_scheme_any_app)) &&
                    !url.startsWith("intent://") && !url.contains("play.google.com"))
                    return false
            }
        }

        return true
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        // Cookies must be in place before the base class loads the page.
        setCookies()

        return super.onScreenCreated(savedInstanceState)
    }

    override val screen get() = Screen.WEB
}
