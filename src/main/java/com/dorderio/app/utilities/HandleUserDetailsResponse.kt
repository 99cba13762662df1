/*
 * Applies a user-details response: on success it stores the returned user JSON, and for the
 * current user's preferences also triggers recreation on a language change, marks a changed email
 * unvalidated, saves a new password and runs andDo. An email conflict and a wrong password each
 * show a toast; other failures are logged and, for the current user, restore default language and
 * country. Finally it may dismiss the toolbar activity's progress dialog.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.toLoggableString
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putString
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import de.greenrobot.event.EventBus
import org.json.JSONObject

/**
 * @param callback Called with every response; returning false skips dismissing the progress after a failed request
 */
fun handleUserDetailsResponse(
    w: ApiResponse<*>,
    userPrefs: SharedPreferences,
    languageCode: String?,
    changingEmail: Boolean,
    email: String?,
    password: String?,
    andDo: (() -> Unit)?,
    context: Context,
    countryCode: String?,
    callback: ((ApiResponse<*>) -> Boolean)?
) {
    // Success needs a body and a code below 300, so 204 with a body succeeds while 409 or a
    // bodiless 200 do not.
    val successful = w.body != null && w.code < 300
    var animateDismiss = false

    if (successful) {
        // Side effects tied to the signed-in user run only when these are the current user's
        // preferences; other preference objects just get the user cached.
        if (userPrefs == getUserPreferences()) {
            if ((languageCode?.length ?: 0) > 0)
                EventBus.getDefault().post(ToolbarActivity.ForceRecreateEvent())

            if (changingEmail) {
                prefs(null).putBoolean("validated", false)
                // When changingEmail is true, email must be non-null or this throws.
                prefs(null).putString("user_email", email!!)
            }

            if ((password?.length ?: 0) > 0)
                savePassword(password!!)
        }

        // The body must be a JSONObject, otherwise the cast throws.
        Cache.storeUser(w.body!! as JSONObject, userPrefs = userPrefs)

        if (userPrefs == getUserPreferences())
            andDo?.invoke()
    } else if (w.code == 409 && changingEmail) {
        showToastMessage(context, getString(R.string.such_email_already_exists_on_s, AppInfo.appName))
        animateDismiss = true
    } else if (w.code == 401 && password != null) {
        context.showToastRes(R.string.incorrect_password)
        animateDismiss = true
    } else {
        if (w.body != null)
            Logger2.warning(Exception("Weird result for business/users/me ${w.code}: ${toLoggableString(w.body!!)}"))

        if (userPrefs == getUserPreferences())
            setDefaultLanguageAndCountry(languageCode, countryCode)
    }

    // For example, a 500 dismisses unless the callback returns false, while a toasted 401 leaves
    // the progress for its own dismissal.
    if (callback?.invoke(w) != false && !successful && !animateDismiss)
        context.getToolbarActivity()?.dismissProgressDialog()
}
