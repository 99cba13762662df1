package com.dorderio.app.activity.main

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.fetchLanguage
import com.dorderio.core.base.Prefs
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.intentFor
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.getOrderIds
import com.dorderio.app.utilities.hasActiveSubscription
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.withUserDetails
import com.dorderio.core.activity.ToolbarPreferenceActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showCompat
import com.dorderio.presentations.R
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The settings of the app (R.xml.settings): the profile, the app language and theme, the
 * cancellation of the subscription, logging out; the account can be deactivated or deleted from
 * here too.
 */
@AndroidEntryPoint
class SettingsActivity : Hilt_SettingsActivity() {

    val repository: Repository
        get() = Dorderio.repository

    /** Set when the screen recreates itself, e.g. after the workspace expired. */
    var recreating = false

    override fun getPreferencesXml() = R.xml.settings

    override fun onPreferenceScreenReady(fromConfigurationChange: Boolean) {
        setTitle(R.string.settings)

        findPreferenceAndSetTitle<ListPreference>(R.string.prefsKeyTheme, null)?.let { theme ->
            theme.summary = theme.entry

            theme.setOnPreferenceChange { value ->
                val mode = value?.toString()?.toIntOrNull() ?: AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

                theme.summary = theme.entries.getOrNull(theme.findIndexOfValue(value?.toString()))
                AppCompatDelegate.setDefaultNightMode(mode)
                true
            }
        }

        findPreferenceAndSetTitle<Preference>(R.string.key_cancel_subscription, null)?.setOnPreferenceClick {
            // A subscription bought in the app is cancelled through the store, others through
            // the billing management page.
            if (!hasActiveIabSubscription())
                lifecycleScope.launch { openBillingManagement() }
        }

        findPreferenceAndSetTitle<Preference>(R.string.key_edit_profile, null)?.setOnPreferenceClick {
            startActivity(intentFor<EditProfileActivity>())
        }

        findPreferenceAndSetTitle<Preference>(R.string.key_language, null)?.let { changeLanguage ->
            changeLanguage.setOnPreferenceClick(LanguagePickerOpen(languageLoading, this))
            // The entry shows the user's language by its own name.
            fetchLanguage(Prefs.getString(Prefs.defaultPrefs(null), "language_code"), false, LanguageSummaryOnFetched(changeLanguage, languageLoading))
        }

        findPreferenceAndSetTitle<Preference>(R.string.key_email_preferences, null)?.setOnPreferenceClick {
            // The page of the user's e-mail settings opens with the account's e-mail token.
            withUserDetails(EmailPreferencesOpen(this))
        }

        findPreferenceAndSetTitle<Preference>(R.string.key_log_out, null)?.setOnPreferenceClick {
            logOut(LogOutFlow.ACTIVE)
        }

        findPreferenceAndSetTitle<Preference>(R.string.key_deactivate_account, null)?.setOnPreferenceClick {
            alertCompat(R.string.deactivate_account_message, R.string.deactivate_account, DeactivateProfileDialog(this)).showCompat()
        }

        findPreferenceAndSetTitle<Preference>(R.string.key_delete_account, null)?.setOnPreferenceClick {
            alertCompat(R.string.delete_account_message, R.string.delete_account) {
                positiveButton(R.string.delete, DeleteAccountConfirm(this@SettingsActivity))
                negativeButton(android.R.string.cancel, DeleteAccountCancel)
            }.showCompat()
        }
    }

    /** Set while a chosen language is being saved to the account; the language entry ignores taps meanwhile. */
    private val languageLoading = Ref.BooleanRef()

    /** A language chosen in the picker is saved to the account, then the app starts again in it. */
    override fun onEventMainThread(event: Event) {
        val language = event.payload as? Language
        if (event.command != "cmdLanguageSelected" || language == null) {
            super.onEventMainThread(event)
            return
        }

        languageLoading.element = true
        updateUserDetails("language_code" to language.code, onError = {
            languageLoading.element = false
            false
        }) {
            LanguageSummaryOnSaved(findPreferenceAndSetTitle(R.string.key_language, null), languageLoading)(language)
            SetupPreferencesRestartApp(this)()
        }
    }

    /**
     * Whether a subscription bought in the app is still running; the user is then asked to keep
     * or downgrade it, as it has to be ended in the store first.
     */
    fun hasActiveIabSubscription(): Boolean {
        val active = hasActiveSubscription() && getOrderIds().isNotEmpty()

        if (active)
            alertCompat(R.string.cancel_subscription, null, HasActiveIabDialog(this)).showCompat()

        return active
    }

    /** Opens the downgrade of the subscription, then runs andDo. */
    fun downgradeSubscription(andDo: (() -> Unit)?) {
        RedirectTarget.DOWNGRADE.go(this, andDo = andDo)
    }

    /**
     * Cancels every subscription of the user, then deactivates the profile, or deletes it for
     * good.
     */
    fun executeDelete(deactivateOnly: Boolean) {
        showProgressDialog(R.string.processing)

        lifecycleScope.launch {
            val response = repository.request("payment/profiles/me", method = MethodType.DELETE)
            executeDeleteRequest(deactivateOnly, ApiResponse(response.result as? JSONObject, response.status))
        }
    }

    fun hideProgress() {
        dismissProgressDialog()
    }

    /** The profile has been deleted: the user is signed out of it. */
    fun showDeleted() {
        logOut(LogOutFlow.ACTIVE, true)
    }
}
