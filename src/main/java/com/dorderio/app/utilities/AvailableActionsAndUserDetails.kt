/*
 * Extension and top-level helpers that link screens to shared repositories, preferences and the
 * event bus. withFormats runs on the IO dispatcher and switches to the main dispatcher only to
 * show and hide progress. It returns whether format sections were loaded while the screen was
 * still alive. fetchAvailableActions stores or clears the onboarding actions in default
 * preferences, posts a credit-changed event and passes the outcome to its callback.
 * withUserDetails and fetchCountry answer from a cache or a lookup and deliver the result on the
 * main thread. applyLanguage sets the app-wide locale, broadcasts it and then runs
 * checkUnitFilter.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.text.Spanned
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.NotificationsActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.IncentiveProgress
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.NetworkErrors
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.readBoolean
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.storeBoolean
import com.dorderio.core.base.storeString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.languageCode
import com.dorderio.core.util.launchWithDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R
import de.greenrobot.event.EventBus
import java.util.LinkedHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray





suspend fun ScreenFragment.withFormats(): Boolean = withContext(ioDispatcher) {
    // Sections already present answer true at once, with no progress shown and no fetch.
    if (Dorderio.formatsRepository.hasFormatSections) {
        true
    } else {
        // Which fetch runs depends on whether the current section list is empty: an empty list
        // gets the plain fetchFormats(), a non-empty one gets fetchFormats("dorderio").
        if (Dorderio.formatsRepository.getCurrentFormatSections().isEmpty()) {
            withContext(mainDispatcher) { this@withFormats.showProgress() }
            val step2Loaded = Dorderio.formatsRepository.fetchFormats().success
            // This is false once the fragment is detached or its activity is finishing, so a fetch
            // that succeeds after the user left still gives false.
            val finishedStep2 = withContext(mainDispatcher) { this@withFormats.hideFormatsProgress() }

            if (finishedStep2 && step2Loaded) {
                // If sections were loaded but hasFormatSections() is still false, the recursive
                // call takes the fetchFormats("dorderio") branch, because the current sections are
                // no longer empty. Unless that state changes in between, it recurses at most once.
                if (Dorderio.formatsRepository.getCurrentFormatSections().isEmpty() || Dorderio.formatsRepository.hasFormatSections)
                    true
                else
                    this@withFormats.withFormats()
            } else {
                false
            }
        } else {
            withContext(mainDispatcher) { this@withFormats.showProgress() }
            val step3Loaded = Dorderio.formatsRepository.fetchFormats("dorderio").success
            val finishedStep3 = withContext(mainDispatcher) { this@withFormats.hideFormatsProgress() }

            // Both the fetch and the screen must still be good; either failing gives false without
            // retrying.
            if (finishedStep3 && step3Loaded)
                true
            else
                false
        }
    }
}

fun fetchAvailableActions(context: Context? = null, callback: ((Boolean) -> Unit)? = null) {
    // When this flow does not apply, no request is made and the callback still gets true.
    if (isInCompanyFlow || !isCreditsEnabled) {
        callback?.invoke(true)
        return
    }

    FirestarterK<JSONArray>(
        context?.getLifecycleScope(),
        "affiliation/fundingsource/onboardingactions"
    ) {
        // An empty 204 response also counts as success
        if (it.result != null || it.status == 204) {
            // The array is stored as JSON text, and a 204 response removes the key so earlier
            // actions do not linger.
            if (it.result != null)
                defaultPrefs(null).storeString("prefsKeyAvailableActions", it.result.toString())
            else
                defaultPrefs(null).removeKey("prefsKeyAvailableActions")

            // The stored "validated" flag marks the VALIDATE incentive as complete on every
            // successful fetch.
            if (defaultPrefs(null).readBoolean("validated"))
                IncentiveProgress.complete(Incentive.VALIDATE)

            if (!isPdfFlavor) {
                val hasIncentives = IncentiveProgress.of(Incentive.SETUP).credits > 0
                if (hasIncentives) {

                    if (isDorderioFlavor && !hasMicroAppFlavor) {
                        // Pending codes are written only when absent, so a pending value from an
                        // earlier run is kept.
                        if (!userPreferences.contains("prefsKeyPendingLanguageCode"))
                            userPreferences.storeString("prefsKeyPendingLanguageCode", appLocale.languageCode)

                        if (!userPreferences.contains("prefsKeyPendingCountryCode"))
                            userPreferences.storeString("prefsKeyPendingCountryCode", appLocale.country)
                    }

                    // The flag is true only on this first pass, because the key is still absent
                    // here; the key is then stored. For example, the first fetch with SETUP
                    // credits posts flag=true, and every later fetch posts a plain event. Each
                    // success path posts exactly one cmdNotifyCreditChanged.
                    if (!userPreferences.contains("prefsKeyNew")) {
                        Event(
                            "cmdNotifyCreditChanged",
                            flag = !userPreferences.contains("prefsKeyNew")
                        ).postDelayed(0L)
                        userPreferences.storeBoolean("prefsKeyNew", true)
                    } else {
                        Event("cmdNotifyCreditChanged").postDelayed(0L)
                    }
                } else {
                    Event("cmdNotifyCreditChanged").postDelayed(0L)
                }
            } else {
                Event("cmdNotifyCreditChanged").postDelayed(0L)
            }

            callback?.invoke(true)
        } else {
            // A failed response is logged only when it carries a body; the callback gets false
            // either way.
            if (it.result != null) {
                Logger2.logException(Exception("Weird result for affiliation/fundingsource/onboardingactions ${it.status}: ${NetworkErrors.describe(it.result)}"))
            }
            callback?.invoke(false)
        }
    }
}

fun NotificationsActivity.navigateToAProfileWithId(userId: String) {
    // For the signed-in user's own id, the designs drawer item is posted and MainActivity is
    // brought forward. For any other id, only Dorderio.userId changes and nothing is started here.
    if (userId == currentUserId) {
        EventBus.getDefault().post(DrawerItem.designsItem())

        if (NotificationsActivity::class != MainActivity::class) {
            // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
            // stacking a new one, and SINGLE_TOP avoids a duplicate when it is already on top.
            val intent = Intent(
                this,
                MainActivity::class.java
            ).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startScreen(intent) { finish() }
        }
    } else {
        Dorderio.userId = userId
    }
}

fun FragmentActivity.shareText(subject: String?, spanned: Spanned?) {
    // The Spanned goes in as a CharSequence extra, so a null subject or text is sent as a null
    // extra.
    startActivity(
        Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, spanned)
    )
}

fun ToolbarActivity.withUserDetails(callback: (userPreferences: Map<String, Collection<String>>) -> Unit) {
    // The id is read before loading, so loadUserDetails can drop details that arrive after the
    // user changed.
    val userId = currentUserId

    val details = Cache.getDetails()

    // Cached details are served synchronously, with no progress dialog.
    if (details != null)
        callback(details)
    else {
        showProgressDialog(R.string.loading)

        // The load runs in the activity's lifecycle scope, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            loadUserDetails(userId, callback)
        }
    }
}

fun Context.fetchCountry(code: String, callback: (Country) -> Unit) {
    launchWithDispatcher(getLifecycleScope(), ioDispatcher) {
        // The code is matched without regard to case, so "de" finds a country with code "DE". A
        // null country list is handled like no match.
        val country = Country.getCountries(weakRef.get())?.find { it.code.equals(code, true) }
        if (country != null) {
            uiThread { fetchCountryCallback(callback, country) }
        } else {
            uiThread {
                notifyCountryNotFound(callback, code)
            }
        }
    }
}

fun applyLanguage(languageCode: String?, country: String?) {
    // A null or empty language code leaves the locale unchanged, but checkUnitFilter still runs.
    if (!languageCode.isNullOrEmpty()) {
        parseLocale(languageCode, country)?.let { it.normalizeLocale()?.let { locale ->
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(locale))
            // The normalized Locale is posted on the event bus so that subscribers can react to
            // the change.
            EventBus.getDefault().post(locale)
        }}
    }
    checkUnitFilter()
}

/**
 * The formats fetch of [withFormats] is over: its progress goes, and true tells that the screen
 * is still there to go on (as the activity form checks that the activity is not finishing).
 */
private fun ScreenFragment.hideFormatsProgress(): Boolean {
    dismissProgressDialog()
    // An activity of null compares unequal to false, so a fragment without an activity gives
    // false.
    return isAdded && activity?.isFinishing == false
}

/**
 * Reads the user's details from the server for [withUserDetails]: the progress goes and [callback]
 * gets the stored details when the same user is still signed in; otherwise the user is told the
 * request could not be processed.
 */
private suspend fun ToolbarActivity.loadUserDetails(userId: String, callback: (userPreferences: Map<String, Collection<String>>) -> Unit) {
    // The fetch result is not inspected, and success is judged only by what the cache holds
    // afterwards.
    Dorderio.userRepository.fetchUserDetails()

    withContext(mainDispatcher) {
        dismissProgressDialog()
        val details = Cache.getDetails()

        // Details are passed on only when the user who asked is still the current user; any other
        // case shows an error toast.
        if (details != null && userId == currentUserId)
            callback(details)
        else
            showErrorToast()
    }
}

/** No country of the list has the [code] asked for: [callback] gets one made from the code. */
private fun notifyCountryNotFound(callback: (Country) -> Unit, code: String) = fetchCountryByCode(code, callback)

/** The locale in its standard form (old language codes replaced); null without a language. */
private fun java.util.Locale.normalizeLocale(): java.util.Locale? =
    takeIf { language.isNotEmpty() }?.let { java.util.Locale.forLanguageTag(it.toLanguageTag()) }
