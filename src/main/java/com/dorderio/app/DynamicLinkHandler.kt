/*
 * Routes a landing deep link. With a URI, it extracts credentials, records the company domain and
 * URI on the intent, and logs in directly when both a user ID and a token exist. Without a URI, it
 * enters the app if the user is logged in. Otherwise it runs the caller's fallback, or completes
 * the intro.
 */
package com.dorderio.app

import android.net.Uri
import android.os.Bundle
import com.dorderio.app.utilities.retrieveCredentialsFrom
import com.dorderio.app.utilities.IntroState
import com.dorderio.core.util.Logger

internal class DynamicLinkHandler(
    private val elseDo: (() -> Unit)?,
    private val savedInstanceState: Bundle?
) : (LandingActivity, Uri?) -> Unit {
    override fun invoke(activity: LandingActivity, uri: Uri?) {
        if (uri != null) {
            Logger.d(
                StringBuilder("Deep link retrieved: ").append(uri).append(
                if (uri != activity.intent.data) " - intent data URI ${activity.intent.data}" else "").toString()
            )

            // A null result skips both the intent update and the direct login.
            activity.retrieveCredentialsFrom(
                uri,
                HandleDynamicLinkEmpty,
                DynamicLinkCompany(activity, uri)
            )?.let { (userId, token, companyDomain) ->
                activity.intent.apply {
                    putExtra("argCompanyDomain", companyDomain)
                    data = uri
                }

                // Without both userId and token, only the intent is updated.
                if (userId != null && token != null)
                    activity.logInDirectly(uri, userId, token, companyDomain)
            }
        } else {
            // pendingLogIn is set and loggedIn is read under one lock on the companion, so the two
            // steps stay consistent with any other code that holds that lock.
            val loggedIn = synchronized(LandingActivity) {
                activity.pendingLogIn = true
                activity.loggedIn
            }

            if (loggedIn)
                activity.enterAppWithDefaults(null)
            else
                elseDo?.invoke() ?: run {
                    // The intro completes only on a first creation with no saved state and outside
                    // a log-out flow.
                    if (savedInstanceState == null && !activity.intent.hasExtra("argLogOutFlow"))
                        IntroState.complete()
                }
        }
    }
}
