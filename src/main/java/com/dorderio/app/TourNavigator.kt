package com.dorderio.app

import android.view.View
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.logException
import com.dorderio.core.util.sanitize
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import org.json.JSONObject

/**
 * Answer of the Graph "me" request FacebookAuthenticateAction starts (fields first_name, last_name,
 * email): the profile's e-mail and names go to the Facebook sign-in with [token]. A failed request
 * hides the progress and tells the user, as the action does when the token is missing.
 */
internal class TourNavigator(
    private val signIn: SignIn,
    private val token: AccessToken
) : GraphRequest.GraphJSONObjectCallback {
    override fun onCompleted(obj: JSONObject?, response: GraphResponse?) {
        val error = response?.error
        if (obj == null || error != null) {
            signIn.hostActivity.setMainProgressVisibility(View.GONE)
            logException(Exception("Facebook profile request failed: ${error?.errorMessage}"))
            showToastMessage(signIn.hostActivity, R.string.terrible_failure.getTextResource() + "\n" + R.string.please_try_again_soon.getTextResource())
            return
        }
        signIn.signInWithFacebook(
            token,
            sanitize(obj.optString("email")).orEmpty(),
            sanitize(obj.optString("first_name")),
            sanitize(obj.optString("last_name")),
            false
        )
    }
}
