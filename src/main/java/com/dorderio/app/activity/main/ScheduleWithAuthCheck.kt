/*
 * Prepares scheduling by marking the activity busy and working out which targets need
 * reauthorization. It then runs reauthenticateAndSchedule once the device is online. Pending
 * targets are computed only while pendingTargets is null, so later calls reuse the earlier set. A
 * Facebook target is pending when the current access token is missing, expired or matches no
 * chosen Facebook account. Twitter targets are always pending.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.currentAccessToken
import com.dorderio.app.utilities.ensureOnline
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

suspend fun scheduleWithAuthCheck(view: SchedulePostActivity, caption: String?, link: String?, text: String?) {
    view.isProcessing = true

    if (view.pendingTargets == null) {
        val targetsSnapshot = view.targets.toList()
        // Collect the targets that have to be authorized again before scheduling (600000 ms = 10 minutes)
        view.pendingTargets = view.targets.filterTo(LinkedHashSet<SocialTarget>()) { t ->
            val expirationTime = t.expiry
            // A target needs reauthorization when any scheduled time falls less than 10 minutes
            // before its expiry, or after it.
            view.times.any { time -> time.time.time + 600000 >= expirationTime } ||
                    try {
                        when (t.app) {
                            App.FACEBOOK -> {
                                val appId = getTextResource(R.string.facebook_oauth_app_id)
                                val applicationId = FacebookSdk.getApplicationId()
                                val clientToken = FacebookSdk.getClientToken()
                                // The SDK switches to this app's Facebook id and client token only
                                // if they differ. The finally block restores the previous values
                                // even when reading the token throws.
                                if (applicationId != appId) {
                                    FacebookSdk.setApplicationId(appId)
                                    FacebookSdk.setClientToken(getTextResource(R.string.facebook_oauth_client_token))
                                }
                                try {
                                    val token = AccessToken.getCurrentAccessToken()
                                    // For example, a valid token whose userId matches no Facebook
                                    // target's accountId still makes the target pending.
                                    token == null || token.isExpired || targetsSnapshot.none { target ->
                                        target.app == t.app && target.accountId == token.userId
                                    }
                                } finally {
                                    if (applicationId != appId) {
                                        FacebookSdk.setApplicationId(applicationId)
                                        FacebookSdk.setClientToken(clientToken)
                                    }
                                }
                            }
                            App.TWITTER -> true
                            else -> false
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Logger2.logNonSilent(6, e)
                        false
                    }
        }
    }

    view.ensureOnline {
        view.reauthenticateAndSchedule(caption, link, text)
    }
}
