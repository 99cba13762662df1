/*
 * Handles an OAuth2 redirect URI from the launching intent and picks one of four outcomes. If the
 * state's prefix names another package, it forwards the URI there. It rejects an unsupported
 * scheme or a state that differs from the app's token, and closes quietly when no code came back.
 * Otherwise it relays the query string to the server under a progress dialog, posts an authorized
 * event for the stored requester on success, and finishes once the dialog is dismissed.
 */
package com.dorderio.app

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.appPackageName
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.ClipboardUrlHost
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R

class OAuth2RedirectActivity : ToolbarActivity(), ClipboardUrlHost {
    override val layoutRes = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no data URI the elvis branch simply finishes the activity.
        intent.data?.let { uri ->
            val strUri = uri.toString()

            if (strUri != null) {
                Logger2.d("Authorize: Redirect to $strUri")

                // Only URIs starting with "pdk" map to an app; any other leaves app null and falls
                // into the rejection branch.
                val app = when {
                    strUri.startsWith("pdk") -> App.PINTEREST
                    else -> null
                }

                val stateFromUri = uri.getQueryParameter("state")
                val state = app?.stateToken()

                // Falls back to 0 when no requester was stored.
                val requester = userPreferences.getInt("prefsKeyOAuth2Requester", 0)

                // The state starts with the package name of the app that requested authorization
                val intended = stateFromUri?.substringBefore(':', stateFromUri)

                // substringBefore returns the whole state when it has no ':', so "com.example:abc"
                // yields "com.example" while "abc" is compared whole.
                if (intended != null && intended != appPackageName) {
                    // Redirect when opening the wrong app for the scheme
                    Logger2.d("Authorize: User opened wrong app, redirecting $uri to $intended")
                    val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(intended)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                } else if (app == null || stateFromUri != state) {
                    Logger2.e(
                        if (app == null)
                            "Authorize: Unsupported URI $uri"
                        else
                            "Authorize: State token was tampered with ($stateFromUri != $state)"
                    )

                    showToastMessage(this, getTextResource(R.string.terrible_failure) + "\n" +
                            getTextResource(R.string.please_try_again_soon))
                    finish()
                } else if (uri.getQueryParameter("code") == null) {
                    Logger2.d("Authorize: User declined authorization")

                    finish()
                } else {
                    Logger2.d("Authorize: Authorization code received")

                    showProgressDialog(R.string.processing)
                    // Set before the request so any dismissal, by the callback or by the user,
                    // closes the activity.
                    progressDialog?.setOnDismissListener { finish() }

                    FirestarterK<Any>(
                        lifecycleScope,
                        "schedulepost/" + app.nameLowercase + "?" + strUri.substringAfter('?'),
                        readAsText = true
                    ) { response ->
                        if (response.status == 200 && isDialogShowing) {
                            Logger2.d("Authorize: Authorization code redirected to server")

                            // Reached only while the dialog still shows, so a response after the
                            // user dismissed it posts nothing.
                            Event("cmdOAuth2Authorized", requesterId = requester.toLong(), payload = app).postDelayed(100)
                        } else if (isDialogShowing) {
                            Logger2.w("Authorize: Unable to redirect authorization code to server, ${response.status}, ${response.result}")

                            showErrorMessage()
                        }

                        dismissProgressDialog()
                    }
                }
            }
        } ?: finish()
    }
}
