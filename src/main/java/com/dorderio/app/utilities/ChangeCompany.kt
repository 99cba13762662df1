/*
 * Switches the app to another company and restarts the main screen with it. On failure it chooses
 * between sign-in, a contact-suggestion dialog and a notice that the company is unavailable. A
 * non-cancelable progress dialog stays up while the fetches run. Two small helpers read the stored
 * recent colors and split a font style string into a name and a CSS weight.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.core.content.pm.ShortcutManagerCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.network.model.ApiCallResult
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.network.requiresSignIn
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.core.base.Config
import com.dorderio.core.base.getObject
import com.dorderio.core.util.Logger2.d
import com.dorderio.core.util.d
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logException
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.showNotPartOfCompany as showCompanyUnavailableDialog
import org.jetbrains.anko.internals.AnkoInternals

/**
 * The params array becomes the extras of the MainActivity intent. onFailure gets false when the
 * company has vanished from the user's list and true after other failures. If a contact dialog is
 * shown, onFailure goes to that dialog's dismiss handler and is not called here.
 */
fun Context.changeCompany(
    id: Long,
    params: Array<Pair<String, Any?>>,
    existingCompanyObject: Company?,
    onFailure: ((canceled: Boolean) -> Unit)? = null,
    onSuccess: (() -> Boolean)? = null
) {
    getToolbarActivity()?.let { activity ->
        activity.showProgressDialog(R.string.processing)
        activity.progressDialog?.setCanceledOnTouchOutside(false)
        activity.progressDialog?.setCancelable(false)
    }

    launchOnMain(getLifecycleScope()) {
        val (companyResponse, companyError) = Dorderio.repository.fetchCompany(id)
        // Fallback order is fetched company, then the caller's object, then the cached list read
        // on the IO dispatcher. The result is only used for the domain in the unavailable dialog.
        val companyOrCache = companyResponse ?: existingCompanyObject
            ?: withContext(ioDispatcher) { Cache.companies?.firstOrNull { it.companyId == id } }

        // Only a fetched company or error codes 226 and 404 reach the user/company checks. Every
        // other company error goes to the final else.
        if (companyResponse != null || companyError.code in listOf(226, 404)) {
            // User details are fetched only when the company came back. When they succeed,
            // userError takes the company fetch's error value.
            val (userError, userResponse) = if (companyResponse == null)
                null to null
            else
                when (val r = Dorderio.userRepository.fetchUserDetails(id, refresh = true)) {
                    is UserDetailsResponse.Success -> companyError to r.data
                    else -> (r as UserDetailsResponse.Fail).errorResult to null
                }

            if (companyResponse == null || userResponse == null) {
                // && binds tighter than ||. So this reads as (no onFailure and company fetched) or
                // id 1, and either case leads to sign-in or a contact dialog.
                if (onFailure == null && companyResponse != null || id == 1L) {
                    getToolbarActivity()?.dismissProgressDialog()

                    // A non-canceled user error shows a contact dialog. If there is no toolbar
                    // activity, the elvis falls back to sign-in.
                    if (userError != null && !userError.canceled)
                        getToolbarActivity()?.showSuggestContactDialog("company_sign_in_${userError.code}")
                            ?: launchAuth()
                    else
                        launchAuth()
                } else {
                    // Reloads the company list to tell whether the user still belongs to this
                    // company.
                    when (val result = Dorderio.repository.fetchCompanies(false)) {
                        is ApiCallResult.Success<*> -> {
                            getToolbarActivity()?.dismissProgressDialog()

                            // The company is still listed, so the failure comes from its details.
                            // The code shown is the user error's code if there is one, otherwise
                            // the company error's code.
                            if (Cache.companies?.any { it.companyId == id } == true) {
                                getToolbarActivity()?.showSuggestContactDialog(
                                    "company_sign_in_${userError?.code ?: companyError.code}",
                                    onDismiss = ChangeCompanyDetailsFailedOnDismiss(onFailure)
                                ) ?: launchAuth()
                            } else {
                                // Tells listeners that the list of companies has changed
                                Event("cmdNotifyCompaniesChanged").postDelayed(0L)

                                // Shortcut removal is best effort and its errors are only logged.
                                // CancellationException is rethrown so coroutine cancellation
                                // still propagates.
                                try {
                                    ShortcutManagerCompat.removeDynamicShortcuts(
                                        this@changeCompany,
                                        listOf("company_$id")
                                    )
                                } catch (t: Throwable) {
                                    if (t is CancellationException)
                                        throw t
                                    else
                                        logException(5, t)
                                }

                                if (onFailure != null) {
                                    onFailure(false)
                                } else {
                                    showCompanyUnavailableDialog(companyOrCache?.getDomainWithSuffix() ?: id.toString())
                                }
                            }
                        }
                        is ApiCallResult.Failure<*> -> {
                            getToolbarActivity()?.dismissProgressDialog()

                            // Codes that need sign-in go straight to auth with no dialog.
                            if (result.code.requiresSignIn())
                                launchAuth()
                            else {
                                getToolbarActivity()?.let {
                                    it.showSuggestContactDialog(
                                        "company_sign_in_${result.code}",
                                        onDismiss = ChangeCompanyListFailedOnDismiss(onFailure)
                                    )
                                    // Returning here skips onFailure(true) below, since the
                                    // dismiss handler now owns the callback.
                                    return@launchOnMain
                                }
                                launchAuth()
                            }

                            // Reached after sign-in was launched, whether from a sign-in code or
                            // because no toolbar activity was available.
                            onFailure?.invoke(true)
                        }
                    }
                }
            } else {
                // Order matters: the company is made active and its accent color is applied before
                // caches are refreshed and the editor web viewer is reset, so each step sees the
                // new company.
                setActiveCompany(id, false)
                Config.setCustomAccentColor(companyResponse.accentColor)

                withContext(ioDispatcher) {
                    refreshDataCache()
                }

                val appContext = applicationContext
                EditorWebViewer.reset(appContext)

                // An onSuccess that returns true has handled navigation itself, so MainActivity is
                // not restarted.
                if (onSuccess != null && onSuccess())
                    return@launchOnMain

                val i = AnkoInternals.createIntent(this@changeCompany, MainActivity::class.java, params.copyOf())

                i.addFlags(0x8000)
                i.addFlags(0x10000000)

                startActivity(i)
            }
        } else {
            getToolbarActivity()?.dismissProgressDialog()

            // A canceled company fetch sends the user to sign-in without a dialog.
            if (companyError.canceled) {
                launchAuth()
            } else {
                getToolbarActivity()?.let {
                    it.showSuggestContactDialog(
                        "company_sign_in_${companyError.code}",
                        onDismiss = ChangeCompanyFetchFailedOnDismiss(onFailure)
                    )
                    return@launchOnMain
                }
                launchAuth()
            }

            onFailure?.invoke(true)
        }
    }
}

/**
 * The anonymous TypeToken keeps the List<Int> generic type so Gson can rebuild the stored list.
 */
fun getRecentColors(): List<Int> =
    getUserPreferences().getObject("userPrefsKeyRecentColors", object : TypeToken<List<Int>>() {})

/**
 * Returns the last style word paired with a CSS weight derived from the first word. For example,
 * "Roboto.Bold-Italic" gives "Italic" paired with the weight for "bold". "Regular" has no hyphen,
 * so it gets a blank prefix, is logged, and returns "Regular" with "400".
 */
fun parseFontStyle(style: String): Pair<String, String> {
    val w: String

    // Drops any part up to the last dot (or keeps the whole string if there is none), then turns
    // every non-letter, non-digit character into a hyphen. So "Bold Italic" becomes "Bold-Italic".
    val hyphenatedStyle = style.substringAfterLast('.', style).trim().replace("[^\\d\\p{L}]".toRegex(), "-")
    val weightPrefix = hyphenatedStyle.substringBefore('-', "")
    var d = "400"

    if (weightPrefix.isNotEmpty()) {
        // Only the first and last words are used. For example, "Semi-Bold-Italic" gives the prefix
        // "Semi" and the word "Italic".
        val lastStyleWord = hyphenatedStyle.substringAfterLast('-', hyphenatedStyle)
        w = lastStyleWord.replace("-", "")
        d = toLowerCaseUS(weightPrefix).toFontWeightCss(true)
    } else {
        "UNPARSED STYLE: $style".d()
        w = hyphenatedStyle.replace("-", "")
    }

    return w to d
}
