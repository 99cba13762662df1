/*
 * Starts Google sign-in from the host activity. In the PDF flavor, it first sets the future PDF
 * font rights flag when the user lacks all such rights.
 */
package com.dorderio.app

import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.setFlag

class SignInGoogleLoginAction(private val signIn: SignIn) : () -> Unit {
    override fun invoke() {
        if (!signIn.hasAllPdfFontRights && isPdfFlavor)
            userPreferences.setFlag("prefsKeyHasAllFuturePdfFontsRights")

        signIn.googleClient.signIn(signIn.hostActivity)
    }
}
