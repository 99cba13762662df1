/*
 * Reacts to a Facebook login result on the sign-in screen. With a token and a user ID, it shows
 * progress and asynchronously requests the user's first name, last name and email, and
 * TourNavigator handles the reply. Otherwise it hides progress, logs what was missing and shows a
 * try-again toast.
 */
package com.dorderio.app

import android.os.Bundle
import android.view.View
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.logException
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R
import com.facebook.AccessToken
import com.facebook.GraphRequest

internal class FacebookAuthenticateAction(
    private val signIn: SignIn
) : (AccessToken?, Collection<String>?) -> Unit {
    override fun invoke(it: AccessToken?, recentlyDeniedPermissions: Collection<String>?) {
        // When the denied-permissions collection is null, no Graph request is made and the
        // progress indicator is only hidden.
        if (recentlyDeniedPermissions != null) {
            signIn.hostActivity.setMainProgressVisibility(View.VISIBLE)

            // Both a non-null token and a non-empty user ID are needed; in the failure branch, a
            // null token and an empty ID each log their own exception.
            if (it?.token != null && it.userId.isNotEmpty()) {
                val request = GraphRequest.newMeRequest(it, TourNavigator(signIn, it))
                val parameters = Bundle()
                parameters.putString("fields", "first_name,last_name,email")
                request.parameters = parameters
                request.executeAsync()

            } else {
                signIn.hostActivity.setMainProgressVisibility(View.GONE)

                if (it?.token == null)
                    logException(Exception("Facebook token disappeared"))
                if (it != null && it.userId.isEmpty())
                    logException(Exception("Facebook user ID missing"))

                showToastMessage(signIn.hostActivity, R.string.terrible_failure.getTextResource() + "\n" + R.string.please_try_again_soon.getTextResource())
            }

        } else {
            signIn.hostActivity.setMainProgressVisibility(View.GONE)
        }
    }
}
