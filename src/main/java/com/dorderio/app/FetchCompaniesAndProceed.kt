/*
 * Fetches the user's companies, chooses one to launch, and otherwise ends the session. The outcome
 * depends on three things: whether the fetch succeeded, whether hasCompanies holds, and whether
 * userNeedsToGoOnline reports that the user must go online.
 */
package com.dorderio.app

import android.net.Uri
import android.view.View
import com.dorderio.app.network.model.ApiCallResult
import com.dorderio.app.utilities.USER_PREFS
import com.dorderio.app.utilities.defaultCompany
import com.dorderio.app.utilities.hasCompanies
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.util.nullIfEmpty

suspend fun SignIn.fetchCompaniesAndProceed(companyDomain: String?, redirectUri: Uri?, newUser: Boolean) {
    val result = Dorderio.repository.fetchCompanies(false)

    if (result.success && hasCompanies) {
        val companies = result.data
        val defaultCompany = defaultCompany
        // The default company is put first so that the preset-domain and active-id lookups can
        // also match it.
        val allCompanies = listOf(defaultCompany) + (companies ?: emptyList())
        // Lookup order: the default company's domain, then the requested domain, then the intent's
        // preset domain, then the stored active company id, then the last fetched company. A
        // requested domain that matches no fetched company yields null with no further fallback.
        val company = when {
            companyDomain == defaultCompany.domain -> defaultCompany
            // An explicitly requested domain is only looked up among the fetched companies
            companyDomain != null -> companies?.find { it.domain == companyDomain }?.also { onCompanyLoaded(it) }
            else -> hostActivity.intent.getStringExtra("argCompanyDomain").nullIfEmpty()?.let { presetDomain ->
                allCompanies.find { it.domain == presetDomain }
            } ?: allCompanies.find { it.companyId == USER_PREFS.getLong("prefsKeyActiveCompany") }
            ?: companies?.last()
        }

        // A null company is tracked as an auth failure, the progress indicator is hidden and the
        // session is logged out.
        if (company != null) {
            launchAfterDelay(company.companyId, redirectUri)
        } else {
            trackAuthFailure("company", newUser)
            hostActivity.setMainProgressVisibility(View.GONE)
            hostActivity.logOut()
        }
    } else if (result.success)
        // A successful fetch without companies launches with the fixed id 1.
        launchAfterDelay(1L, redirectUri)
    else if (!hostActivity.userNeedsToGoOnline())
        // Here the result is not successful, so it is read as a Failure whose code becomes the
        // error reason; the trailing callback logs out.
        onSignInError("company", "${(result as ApiCallResult.Failure<*>).code}", prefs(null).getString("user_email"), newUser, extra = socialToken()) {
            logOutOnError()
        }
    else {
        trackAuthFailure("company", newUser)
        hostActivity.setMainProgressVisibility(View.GONE)
        hostActivity.logOut()
    }
}
