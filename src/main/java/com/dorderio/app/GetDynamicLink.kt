/*
 * Resolves the deep link for a RedirectActivity and routes it. A passed URI takes precedence over
 * the intent's data, and with no link at all the activity just finishes. A session-start intent
 * without a passed URI is redirected straight away. Any other link goes through
 * retrieveCredentialsFrom, and a non-null token triple from it opens LandingActivity with that
 * link.
 */
package com.dorderio.app

import android.content.Intent
import android.net.Uri
import com.dorderio.app.utilities.retrieveCredentialsFrom
import com.dorderio.core.util.Logger
import org.jetbrains.anko.intentFor

internal class GetDynamicLink : (RedirectActivity, Uri?) -> Unit {
    override fun invoke(activity: RedirectActivity, uri: Uri?) {
        val intentDynamicLink = activity.intent.data
        // Example: with uri null and intent data set, the intent data is used; with a non-null
        // uri, the intent data is ignored.
        val deepLink = uri ?: intentDynamicLink

        if (deepLink == null) {
            Logger.warn("No deep link passed during redirect ${activity.intent}")
            activity.finish()
        } else {
            // The intent data is added to the log only when a passed URI exists and differs from
            // it.
            Logger.d(
                "Deep link retrieved: $deepLink" +
                        (if (uri != null && uri != intentDynamicLink) " - intent data URI $intentDynamicLink" else "")
            )

            // Without a dynamic link, a session start request is redirected straight from the intent data
            if (uri == null && activity.intent.getBooleanExtra("argStartSession", false)) {
                // Safe to assert here: uri is null, so deepLink came from intent.data, and that
                // data is therefore non-null.
                activity.redirect(activity.intent.dataString!!, deepLink, activity.intent.scheme)
            } else {
                // Passes an activity-finishing action and a company check bound to this same
                // activity and resolved link.
                val landingToken = activity.retrieveCredentialsFrom(
                    deepLink,
                    DeepLinkFinish(activity),
                    DeepLinkCompanyCheck(activity, deepLink)
                )

                // A null result means retrieveCredentialsFrom took care of the link itself and nothing
                // more is started here.
                if (landingToken != null) {
                    // The triple supplies the token, hash and company domain in order.
                    // REORDER_TO_FRONT with SINGLE_TOP reuses a running LandingActivity instead of
                    // stacking a new one.
                    activity.startScreen(
                        activity.intentFor<LandingActivity>(
                            "user_token" to landingToken.first,
                            "user_hash" to landingToken.second,
                            "argCompanyDomain" to landingToken.third
                        ).setData(deepLink).addFlags(
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                        ),
                        DeepLinkLandingFinish(activity)
                    )
                }
            }
        }
    }
}
