/*
 * Starts Facebook login. It may set a PDF font rights flag, shows progress, then requests the
 * public_profile and email read permissions and hands the result to FacebookAuthenticateAction.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.performWithFbReadPermissions
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.setFlag

class SignInFacebookLoginAction(private val signIn: SignIn) : () -> Unit {
    override fun invoke() {
        // The flag is set only in the PDF flavor and only when the user lacks all PDF font rights.
        if (!signIn.hasAllPdfFontRights && isPdfFlavor)
            userPreferences.setFlag("prefsKeyHasAllFuturePdfFontsRights")

        signIn.hostActivity.setProgressVisibility(View.VISIBLE)

        val permissions = setOf("public_profile", "email")
        signIn.hostActivity.performWithFbReadPermissions(
            signIn.fbCallbacks,
            permissions,
            FacebookAuthenticateAction(signIn)
        )
    }
}
