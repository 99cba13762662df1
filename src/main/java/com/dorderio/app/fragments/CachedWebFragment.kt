package com.dorderio.app.fragments

import android.content.Intent
import com.dorderio.app.Screen
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.WebScreenFragment
import com.dorderio.core.util.uri
import com.dorderio.presentations.R

/**
 * A web page loaded from the URL given to it (the "text" entry of its item bundle), always
 * bypassing the HTTP cache (WebScreenFragment checks for this class). Used for the SSO sign-in
 * page; a link back into the app leaves the page for the app to handle.
 */
class CachedWebFragment : WebScreenFragment() {

    override val screen get() = Screen.SSO_LOG_IN

    override fun handleExternalUrl(url: String): Boolean {
        if (url == null || !url.startsWith(getTextResource(R.string.app_scheme_any_app)))
            return false

        val activity = activity ?: return true
        activity.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).setPackage(activity.packageName))
        activity.finish()
        return true
    }
}
