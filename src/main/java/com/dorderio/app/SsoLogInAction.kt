/*
 * Runs the SSO workspace request for a login dialog: FirestarterK calls the endpoint on the
 * dialog's lifecycle scope, without appended credentials and with grabRedirectUrl set, typed to
 * HttpUrl. A 200 response with a body saves the stripped workspace in prefs, dismisses the dialog
 * and opens a container screen for SSO login with the URL. Any other result tracks an auth failure
 * and shows a login error.
 */
package com.dorderio.app

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.showLoginError
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.textResource
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl
import androidx.lifecycle.lifecycleScope

class SsoLogInAction(
    private val dialog: AlertDialog,
    private val endpoint: String,
    private val env: String,
    private val progress: View,
    private val workspaceUrlStripped: Ref.ObjectRef<String>,
    private val activity: LandingActivity
) : () -> Unit {
    override fun invoke() {
        FirestarterK<HttpUrl>(dialog.lifecycleScope, endpoint, env = env, doNotAppendCredentials = true, grabRedirectUrl = true, completion = { response: ApiResponse<HttpUrl> ->
            setVisibilityWithTint(View.GONE, progress)
            val body = response.body
            if (response.code == 200 && body != null) {
                // workspaceUrlStripped is a Ref, so the element it holds when the response arrives
                // is saved, not the one at construction.
                Prefs.putString(Prefs.getPrefs(null), "prefsKeySsoWorkspace", workspaceUrlStripped.element)
                dialog.dismissSafely()
                // The returned URL reaches the new screen as a string under "text" inside the
                // "item" bundle.
                activity.startActivity(
                    Screen.SSO_LOG_IN.intent
                        .setClass(activity, ContainerActivity::class.java)
                        .putExtra("text", textResource(R.string.log_in_via_sso))
                        .putExtra("item", bundleOf(
                            "text" to body.toString()
                        ))
                )
            } else {
                // Any non-200 code or a missing body ends here, including a 200 with no body.
                activity.trackAuthFailure("sso", false)
                showLoginError(activity)
            }
        })
    }
}
