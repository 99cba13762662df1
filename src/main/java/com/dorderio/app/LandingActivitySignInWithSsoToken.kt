/*
 * Completes SSO sign-in: it saves the token and hash, shows progress and fetches user details,
 * then either signs in or verifies the failure. Any error other than cancellation is logged and
 * reported once at the end. Its reason code is picked from whichever input was missing.
 */
package com.dorderio.app

import android.net.Uri
import android.view.View
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.app.utilities.setCookies
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.logError
import com.dorderio.presentations.R
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun LandingActivity.signInWithSsoToken(redirectUri: Uri?, companyDomain: String?, token: String?, hash: String?) {
    var error: Throwable? = null

    try {
        // Outside recovery, a null domain without a redirect URI throws here, and the error block
        // then reports it as missing_domain.
        if (redirectUri == null && !recoveryFlow)
            companyDomain!!

        val recoveryHash = if (recoveryFlow) {
            getUserHash()
        } else null

        // A null token or hash throws before anything is stored in Prefs.
        token!!
        hash!!
        Prefs.edit().putString("user_token", token).putString("user_hash", hash).apply()

        // With a redirect URI the spinner moves down a quarter of the screen height, so a 1920 px
        // tall screen gives 480 px.
        findViewById<View>(R.id.progressMain)?.translationY = when {
            redirectUri != null -> screenSize.y / 4f
            else -> 0f
        }

        setMainProgressVisibility(View.VISIBLE)

        when (val userDetails = apiClient.fetchUserDetails(recoveryFlowCurrentUserHash = recoveryHash)) {
            is UserDetailsResponse.Success -> {
                setCookies()
                onSignedIn("sso", false, companyDomain, redirectUri)
            }

            else -> {
                // When verification fails, the hash from before sign-in is written back (null
                // outside recovery) and the SSO workspace key is removed.
                if (verifyUser("sso", (userDetails as UserDetailsResponse.Fail).errorResult?.result as? JSONObject, null, recoveryHash))
                    userNeedsToGoOnline(LogInResult(this, userDetails))
                else
                    Prefs.edit().putString("user_hash", recoveryHash).remove("prefsKeySsoWorkspace").apply()
            }
        }
    } catch (e: Throwable) {
        // Rethrown so that coroutine cancellation is never reported as a sign-in error.
        if (e is CancellationException) throw e
        logError(6, e).also { error = e }
    }

    error?.let { e ->
        onSignInError(
            "sso",
            when {
                token .isNullOrEmpty() -> "missing_token"
                hash  .isNullOrEmpty() -> "missing_hash"
                redirectUri == null && companyDomain.isNullOrEmpty() -> "missing_domain"
                else -> "android_error"
            },
            null,
            error = e,
            onDismiss = LogInFallbackLogOut(this)
        )
    }
}
