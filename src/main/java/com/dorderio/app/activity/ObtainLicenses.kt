/*
 * Fetches licenses for every deferred-licensing placeholder concurrently and logs each failure. It
 * then caches the placeholder values locally. Finally it passes the collected failures to
 * obtainLicensesSubmit on the main dispatcher, which decides whether to submit or report.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Placeholder
import com.dorderio.core.util.asyncAll
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun TemplateAutomationActivity.obtainLicenses(placeholdersWithDeferredLicensing: Set<Placeholder>, joParams: JSONObject) {
    // Look up all licenses in parallel and collect the failures
    val errors = asyncAll(*placeholdersWithDeferredLicensing.map { placeholder -> suspend { fetchPlaceholderLicense(placeholder, this@obtainLicenses) } }.toTypedArray())

    for (e in errors)
        logException(e)

    // Runs after asyncAll has returned, so values already rewritten by fetchPlaceholderLicense are
    // the ones cached.
    cacheValuesLocally()

    // obtainLicensesSubmit can call onSubmitFail and setBusy, so it runs on mainDispatcher.
    withContext(mainDispatcher) {
        obtainLicensesSubmit(errors, this@obtainLicenses, joParams, placeholdersWithDeferredLicensing)
    }
}
