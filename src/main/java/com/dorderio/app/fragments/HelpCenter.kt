package com.dorderio.app.fragments

import com.dorderio.app.Screen
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.AppInfo
import com.dorderio.core.fragment.WebScreenFragment
import com.dorderio.core.util.launchUrl

/**
 * The help site in a web view, opened by HelpCenterActivity at the page given as its text
 * argument. Pages of the help site stay in the view; other links open in the browser.
 */
class HelpCenter : WebScreenFragment() {

    override val screen get() = Screen.HELP_CENTER

    override fun handleExternalUrl(url: String): Boolean {
        if (url == null) return false
        val helpUrl = AppInfo.helpUrl()
        if (helpUrl != null && url.startsWith(helpUrl)) return false

        activity?.launchUrl(url, *App.browserArgs())
        return true
    }
}
