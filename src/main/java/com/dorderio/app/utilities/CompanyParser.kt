/*
 * Builds a Company from JSON and returns null instead of throwing if that fails, after logging and
 * reporting the failure with the offending JSON.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.errorDetails
import com.dorderio.app.model.Company
import com.dorderio.core.util.Logger2
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal object CompanyParser : (JSONObject) -> Company? {
    override fun invoke(joCompany: JSONObject): Company? {
        try {
            return Company(joCompany)
        } catch (e: Throwable) {
            // Cancellation is rethrown so it still propagates instead of being swallowed as a
            // broken company.
            if (e is CancellationException)
                throw e

            Logger2.logError(Exception("Broken company: $joCompany", e))
            Logger2.reportError(Exception(errorDetails("Broken company: $joCompany"), e))
        }
        return null
    }
}
