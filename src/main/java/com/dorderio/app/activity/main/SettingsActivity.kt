package com.dorderio.app.activity.main

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.getOrderIds
import com.dorderio.app.utilities.hasActiveSubscription
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.activity.ToolbarPreferenceActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.showCompat
import com.dorderio.presentations.R
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The settings of the app (R.xml.settings): the app theme and the cancellation of the
 * subscription; the account can be deactivated or deleted from here too.
 */
@AndroidEntryPoint
class SettingsActivity : Hilt_SettingsActivity() {

    val repository: Repository
        get() = Dorderio.repository

    /** Set when the screen recreates itself, e.g. after the workspace expired. */
    var recreating = false

    override fun getPreferencesXml() = Unit

    override fun onPreferenceScreenReady(fromConfigurationChange: Boolean) {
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
                openBillingManagement()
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

    private fun openBillingManagement() {
        showProgressDialog(R.string.loading)

        lifecycleScope.launch {
            val url = repository.fetchBillingManagementUrl()

            // A dismissed dialog means the user has moved on, so nothing opens.
            if (dismissProgressDialog()) {
                if (url != null)
                    openUrl(url, *App.packageNames())
                else
                    showErrorMessage()
            }
        }
    }
}
