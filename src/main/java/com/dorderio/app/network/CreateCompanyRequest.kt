/*
 * Creates a company on the server under the given parent company and wraps the result in an
 * ApiCallResult. For any parent other than "dorderio", the new company is also stored, added to
 * the saved companies JSON, and a change event is posted. A failed call, empty data or any error
 * while building or storing gives a Failure with the response code and data.
 */
package com.dorderio.app.network

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.network.model.ApiCallResult
import com.dorderio.app.utilities.processCompanies as setCompaniesJson
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.base.prefs
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun Repository.createCompanyRequest(
    joParams: JSONObject,
    parentCompanyId: String
): ApiCallResult<Company, Any?> {
    // This changes the caller's joParams: the parent id is added as a one-item array.
    joParams.put("parent_companies", JSONArray().put(parentCompanyId))

    val resp = api.send<Any?>("brand/companies", joParams.toRequestBody(), ServerConfig.apiHost(), retry = true)

    val valRespJo = resp.data
    return if (valRespJo != null && resp.success) {
        try {
            // If data is not an object, this throws, and the catch below turns it into a Failure.
            val valRespJo = valRespJo as JSONObject
            val newCompany = Company(valRespJo)

            // Companies created under "dorderio" are returned but never added to the locally
            // stored company list.
            if (parentCompanyId != "dorderio") {
                newCompany.store(valRespJo)
                valRespJo.remove("parent_companies")
                // Uses the saved array, or a new empty one when nothing is saved, and appends the
                // new entry.
                val companiesJson = prefs(null).getString("prefsKeyCompaniesJsonString", null)
                val companiesArray =
                    if (companiesJson != null) JSONArray(companiesJson) else JSONArray()
                companiesArray.put(valRespJo)

                setCompaniesJson(companiesArray, false)

                // Listeners are notified on the main dispatcher, after the saved list has been
                // updated.
                withContext(mainDispatcher) {
                    Event("cmdNotifyCompaniesChanged").postDelayed(0)
                }
            }

            ApiCallResult.Success(newCompany)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as a Failure.
            throw e
        } catch (t: Throwable) {
            ApiCallResult.Failure(resp.code, resp.data)
        }
    } else {
        ApiCallResult.Failure(resp.code, resp.data)
    }
}
