/*
 * Provides the shared behavior of a sign-up screen to any view that implements these members,
 * covering language and country choice, the three consent checkboxes and the sign-in and sign-up
 * actions. Each input keeps its language or country code in its tag and shows a readable name as
 * its text. The saved-state, picker-event and click paths all read or write those tags.
 * onCreateView must run first: it fills the tags from the saved bundle or from fetched defaults,
 * sets the consent texts and attaches every listener. Sign-up saves the codes to preferences, then
 * calls the implementer's signUp only while the activity reports sign-in as hidden.
 */
package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.ServerConfig
import com.dorderio.app.SignInActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.fetchDefaultLanguageAndCountry
import com.dorderio.app.utilities.fetchLanguage
import com.dorderio.app.utilities.gdprMayApplyCallback
import com.dorderio.app.utilities.isCautiousMode
import com.dorderio.app.utilities.isGdprCountryCode
import com.dorderio.app.utilities.setCookieConsent
import com.dorderio.core.base.editPrefs
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.base.storeStringSet
import com.dorderio.core.util.LinkSpanHelper
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.insetLinks
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.view.Button
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity
import org.json.JSONArray

/**
 * Shared registration behavior for sign-up screens.
 */
interface Registration {
    /**
     * Supplies the lifecycle scope, the intent, the navigation calls and the context for every
     * fetch and launch below.
     */
    val activity: SignInActivity

    // UI elements
    val socialSignInLayout: LinearLayout
    /**
     * The tag holds the language code, and the text holds the native name, or the uppercased code
     * until the name is fetched.
     */
    val languageInput: TextInputEditText
    /**
     * The tag holds the country code, and the text holds the country name, or the uppercased code
     * until the name arrives.
     */
    val countryInput: TextInputEditText
    val emailConsentCheckBox: CheckBox
    val termsCheckBox: CheckBox
    val privacyCheckBox: CheckBox
    val termsOfServiceText: TextView
    val privacyPolicyText: TextView
    val signUpButton: Button
    val signInLayout: LinearLayout

    /**
     * Called from the sign-up click with the two tag codes and whether the email consent box is
     * checked.
     */
    fun signUp(languageCode: String, countryCode: String, sendNewsletter: Boolean)

    /**
     * Initialize common UI behavior and restore default or saved state.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun onCreateView(savedInstanceState: Bundle?) {
        // Setup picker touch listeners
        languageInput.setOnTouchListener(PickerTouchListener(this, 0))
        // The second argument tells the listener apart for the language input (0) and the country
        // input (1).
        countryInput.setOnTouchListener(PickerTouchListener(this, 1))

        // Restore saved or fetch default language & country
        if (savedInstanceState != null) {
            // Only the tags are restored here, and a code missing from the bundle leaves its tag
            // null.
            val sLanguage = savedInstanceState.getString("language_code")
            val sCountry = savedInstanceState.getString("country_code")
            languageInput.tag = sLanguage
            countryInput.tag = sCountry
        } else {
            // Defaults are fetched only on a fresh start. For example, language "de" first shows
            // as "DE", then the fetched native name replaces it.
            fetchDefaultLanguageAndCountry(activity) { language, country ->
                languageInput.tag = language
                countryInput.tag = country
                languageInput.setText(language.toUpperCaseUS())
                countryInput.setText(country.toUpperCaseUS())

                // Fetch the list of supported languages
                if (language.isNotEmpty()) {
                    // Runs only when a default language exists. fetchLanguage is called inside the
                    // response callback even when the result is null, so the stored set is updated
                    // first when it parses.
                    FirestarterK<JSONArray>(
                        scope = activity.lifecycleScope,
                        url = "config/languages.json",
                        server = ServerConfig.assetsHost()
                    ) { response ->
                        response.result?.let {
                            // A null result or JSON that doesn't parse as a string set leaves the
                            // stored supported-language set unchanged.
                            it.toString().fromJsonOrNull<Set<String>>()?.let { set ->
                                prefs(null).storeStringSet("prefsKeySupportedLanguages", set)
                            }
                        }
                        activity.fetchLanguage(language, true) { lang ->
                            languageInput.tag = lang.code
                            languageInput.setText(lang.nativeName)
                        }
                    }
                }
                if (country.isNotEmpty()) {
                    activity.fetchCountry(country) { c ->
                        countryInput.setText(c.name)
                    }
                }
                // With isOverride false, non-cautious mode checks all three boxes for the default
                // country.
                applyConsentDefaults(country, false)
            }
        }

        // Consent texts
        emailConsentCheckBox.text = getString(R.string.s_can_contact_me_via_email_you_can_always_change_this_later, AppInfo.brandName())
        termsOfServiceText.text = getString(R.string.i_accept_the_s_terms_of_service, AppInfo.termsOfServiceUrl()).insetLinks()
        privacyPolicyText.text = getString(R.string.i_understand_the_s1_privacy_policy_its_super_simple_s1_check_it_out, AppInfo.privacyPolicyUrl()).insetLinks()
        // A tapped link opens WebContainerActivity, with the link passed under the "text" extra.
        LinkSpanHelper.removeSpanIfUnderlinedIgnored(activity, termsOfServiceText) { link ->
            termsOfServiceText.context?.startActivity<WebContainerActivity>("text" to link)
        }
        LinkSpanHelper.removeSpanIfUnderlinedIgnored(activity, privacyPolicyText) { link ->
            privacyPolicyText.context?.startActivity<WebContainerActivity>("text" to link)
        }

        // Wire actions
        socialSignInLayout.setOnClickListener {
            // A null tag becomes the string "null" through Kotlin's nullable toString, and that
            // string would be stored.
            saveLanguageAndCountry(
                languageInput.tag.toString(),
                countryInput.tag.toString()
            )
            activity.onSignInRequested()
        }

        signInLayout.setOnClickListener {
            activity.navigateToSignIn()
        }

        termsOfServiceText.setOnClickListener {
            termsCheckBox.toggle()
        }

        privacyPolicyText.setOnClickListener {
            privacyCheckBox.toggle()
        }

        signUpButton.setOnClickListener {
            val lang = languageInput.tag.toString()
            val country = countryInput.tag.toString()
            saveLanguageAndCountry(lang, country)

            // The codes are already saved even if sign-in isn't hidden. Cookie consent is set to
            // true before signUp.
            activity.lifecycleScope.launch {
                if (activity.isSignInHidden) {
                    setCookieConsent(activity, true)
                    signUp(lang, country, emailConsentCheckBox.isChecked)
                }
            }
        }

        // An extra changes a box only when it is present. If the default-fetch callback fires
        // after this, its applyConsentDefaults can reset these boxes.
        if (savedInstanceState == null) {
            if (activity.intent.hasExtra("CONSENT_EMAIL"))
                emailConsentCheckBox.isChecked = activity.intent.getBooleanExtra("CONSENT_EMAIL", false)
            if (activity.intent.hasExtra("CONSENT_TERMS"))
                termsCheckBox.isChecked = activity.intent.getBooleanExtra("CONSENT_TERMS", false)
            if (activity.intent.hasExtra("CONSENT_PRIVACY"))
                privacyCheckBox.isChecked = activity.intent.getBooleanExtra("CONSENT_PRIVACY", false)
        }
    }

    /**
     * The payload is cast with "as", so a payload of the wrong type throws. Only a country
     * selection reapplies consent defaults.
     */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdLanguageSelected") {
            val language = event.payload as Language
            languageInput.tag = language.code
            languageInput.setText(language.nativeName)
        } else if (event.command == "cmdCountrySelected") {
            val country = event.payload as Country
            countryInput.tag = country.code
            countryInput.setText(country.name)
            applyConsentDefaults(country.code, true)
        }
    }

    /**
     * Null tags are skipped, so on restore the matching getString yields null.
     */
    fun onSaveInstanceState(outState: Bundle) {
        languageInput.tag?.let { outState.putString("language_code", it.toString()) }
        countryInput.tag?.let { outState.putString("country_code", it.toString()) }
    }

    /**
     * SharedPreferences apply() writes to disk asynchronously, and the values stay available for
     * the pre-sign-in flow.
     */
    fun saveLanguageAndCountry(languageCode: String, countryCode: String) {
        editPrefs().putString("prefsKeyPreSignInLanguageCode", languageCode)
            .putString("prefsKeyPreSignInCountryCode", countryCode)
            .apply()
    }

    /**
     * In cautious mode, a non-GDPR country with the gdpr callback false checks all boxes, and a
     * GDPR country unchecks them. Outside cautious mode an override (a picked country) leaves the
     * user's choices untouched.
     */
    fun applyConsentDefaults(countryCode: String?, isOverride: Boolean) {
        if (isCautiousMode()) {
            activity.gdprMayApplyCallback { gdpr ->
                (!isGdprCountryCode(countryCode) && !gdpr).let {
                    emailConsentCheckBox.isChecked = it
                    termsCheckBox.isChecked = it
                    privacyCheckBox.isChecked = it
                }
            }
        } else if (!isOverride) {
            emailConsentCheckBox.isChecked = true
            termsCheckBox.isChecked = true
            privacyCheckBox.isChecked = true
        }
    }
}

/** Whether [countryCode] is a GDPR country; an unknown (null) code is not, as with an empty one. */
private fun isGdprCountryCode(countryCode: String?): Boolean = countryCode?.isGdprCountryCode() == true
