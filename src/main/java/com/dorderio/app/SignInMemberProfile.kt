/*
 * Prepares a company for use after sign-in, then makes it the active company and enters the app,
 * optionally with a redirect URI. The member profile and company requests both go through asyncAll
 * and share one reference that records an error status. Any recorded error logs the user out when
 * they need to go online, and otherwise shows a sign-in error dialog.
 */
package com.dorderio.app

import android.net.Uri
import android.view.View
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.setActiveCompany
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.util.asyncAll
import kotlin.jvm.internal.Ref

internal suspend fun SignIn.fetchMemberProfileAndProceedBody(companyId: Long, redirectUri: Uri?) {
    // The default company with cached details needs no member profile request
    if (companyId == 1L && Cache.details != null) {
        setActiveCompany(companyId, true)
        if (redirectUri == null)
            hostActivity.setMainProgressVisibility(View.GONE)
        enter(data = redirectUri)
        return
    }

    // Either request may store its error status here; a null element after asyncAll returns means
    // neither reported an error.
    val errorStatus = Ref.ObjectRef<Int>()

    asyncAll(
        { fetchMemberProfileError(companyId, errorStatus) },
        { fetchCompanyError(companyId, errorStatus) }
    )
    val error: Any? = errorStatus.element

    when (error) {
        null -> {
            setActiveCompany(companyId, true)
            // With a redirect URI the progress indicator stays visible while entering.
            if (redirectUri == null)
                hostActivity.setMainProgressVisibility(View.GONE)
            enter(data = redirectUri)
        }
        else -> {
            if (userNeedsToGoOnline(hostActivity)) {
                trackAuthFailure("team", false)
                hostActivity.setMainProgressVisibility(View.GONE)
                hostActivity.logOut()
            } else
                onSignInError(
                    flow = "team",
                    reason = error.toString(),
                    email = prefs(null).getString("user_email"),
                    extra = socialToken(),
                    onDismiss = { logOutOnProfileError() }
                )
        }
    }
}
