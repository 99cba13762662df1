/*
 * Resolves the sign-in locale. A non-empty language code triggers a download of the supported
 * language list, and onSupportedLanguagesResponse receives the reply along with the original
 * callback and codes.
 */
package com.dorderio.app

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.network.FirestarterK
import java.util.Locale

internal class FetchSupportedLocaleAction(
    private val signIn: SignIn,
    private val callback: (String, String) -> Unit,
    private val email: String?
) : (String, String) -> Unit {
    override fun invoke(languageCode: String, countryCode: String) {
        if (languageCode.isNotEmpty()) {
            signIn.hostActivity.setMainProgressVisibility(View.VISIBLE)

            val url = "config/languages.json"
            // Fetches the supported language list from the assets host; the response is
            // handled in onSupportedLanguagesResponse.
            FirestarterK<Any>(
                signIn.hostActivity.lifecycleScope, url, baseUrl = ServerConfig.assetsHost(),
                completion = { signIn.onSupportedLanguagesResponse(it, email, callback, languageCode, countryCode) }
            )
        } else {
            // Without a language code the callback receives en_us and the given country, or the US
            // country code when that is empty too.
            callback("en_us", countryCode.ifEmpty { Locale.US.country })
        }
    }
}
