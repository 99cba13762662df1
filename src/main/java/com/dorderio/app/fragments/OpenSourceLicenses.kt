package com.dorderio.app.fragments

import com.dorderio.app.Screen
import com.dorderio.app.utilities.App
import com.dorderio.core.fragment.WebScreenFragment
import com.dorderio.core.util.launchUrl

/**
 * The licences of the open-source libraries the app uses, as a page bundled with the app;
 * OpenSourceLicensesActivity sets the title. A library's link opens in the browser.
 */
class OpenSourceLicenses : WebScreenFragment() {

    override val screen get() = Screen.OPEN_SOURCE_LICENSES

    override fun getInitialUrl() = "file:///android_asset/open_source_licenses.html"

    override fun handleExternalUrl(url: String): Boolean {
        if (url == null || url.startsWith("file:///android_asset/")) return false
        activity?.launchUrl(url, *App.browserArgs())
        return true
    }
}
