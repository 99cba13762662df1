package com.dorderio.app.network

import android.net.Uri
import com.dorderio.app.LandingActivity
import com.dorderio.app.signInWithSsoToken

/**
 * Signs in with the token and hash a link handed over (SSO): stores them, loads the user's details
 * and finishes the sign-in on [activity], or shows why it failed. [redirectUri] is where to go
 * afterwards (null on the plain SSO path, which needs [companyDomain]).
 */
suspend fun UserRepository.logInWithToken(
    activity: LandingActivity,
    redirectUri: Uri?,
    companyDomain: String?,
    token: String?,
    hash: String?
) = activity.signInWithSsoToken(redirectUri, companyDomain, token, hash)
