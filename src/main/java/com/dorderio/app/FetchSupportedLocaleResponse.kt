/*
 * Handles the supported-languages download. It hides progress, parses the JSON array into a set of
 * codes and saves that set in preferences. It then passes the chosen language and the country to
 * the callback.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.base.prefs
import com.dorderio.core.base.put
import com.dorderio.core.util.fromJsonOrNull
import org.json.JSONArray
import java.util.Locale

internal suspend fun SignIn.onSupportedLanguagesResponse(
    response: ApiResponse<*>,
    email: String?,
    callback: ((String, String) -> Unit),
    languageCode: String,
    countryCode: String,
) {
    hostActivity.setMainProgressVisibility(View.GONE)

    // A null result or JSON that fails to parse leaves set null and leads to the error branch.
    val set = (response.result as JSONArray?)?.toString()?.let { fromJsonOrNull<Set<String>>(it, SupportedLanguagesToken(), "") }

    if (set != null) {
        val language = languageCode
        val country = countryCode.ifEmpty { Locale.US.country }

        prefs(null).put(
            "prefsKeySupportedLanguages",
            set
        )

        callback(
            if (set.any { it.equals(language, true) })
                language
            else
                "en_us",
            country
        )
    } else {
        // The error is reported only when userNeedsToGoOnline returns false; otherwise nothing
        // further happens here.
        if (!userNeedsToGoOnline(hostActivity))
            onSignInError("languages_list", response.status.toString(), email)
    }
}
