/*
 * Loads a company by id from the brand/companies endpoint and returns it paired with the raw
 * ApiResult; an id of 1 returns the default company with a made-up 200 result and sends no
 * request. With placeholders, MLS fields the server leaves null become empty collections. Without
 * placeholders, MLS settings already loaded on the active company are copied over. The company
 * then stores the response JSON. If the active company was being customized before the fetch and
 * the new data ends that, its formats are cleared and refetched in a coroutine, followed by a
 * formats-changed event.
 */
package com.dorderio.app.network

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.getActiveCompanyIdLong
import com.dorderio.app.utilities.getDefaultCompany
import com.dorderio.app.utilities.sanitizeForLog
import com.dorderio.core.util.logException
import com.dorderio.core.util.logExceptionWithMessage
import com.dorderio.core.util.mainDispatcher

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun CoroutineScope.fetchCompanyFromApi(
    repository: Repository,
    id: Long,
    withPlaceholders: Boolean
): Pair<Company?, ApiResult<JSONObject>> {
    if (id == 1L)
        return getDefaultCompany() to ApiResult<JSONObject>(null, 200)

    // Read before the request, so it captures the state from before this fetch.
    val editingCompanyCustomization =
        id == getActiveCompanyIdLong() && getActiveCompany()?.customizationInProgress == true

    val response = repository.api.send<JSONObject>(
        endpoint = "brand/companies/$id" + if (withPlaceholders) "?placeholders=true" else "",
        env = ServerConfig.baseUrl()
    )

    val company = response.data?.let {
        try {
            Company(it, true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Parse failures on code 226 are not logged, but they still give a null company.
            if (response.code != 226) {
                logException(Exception(sanitizeForLog("Broken company: $it"), e))
                logExceptionWithMessage(Exception(sanitizeForLog("Broken company: $it"), e))
            }

            null
        }
    }

    if (withPlaceholders && company != null) {
        if (company.mlsSearchTypes == null)
            company.mlsSearchTypes = emptyMap()

        if (company.mlsTitleFields == null)
            company.mlsTitleFields = emptyList()

        if (company.mlsSubtitleFields == null)
            company.mlsSubtitleFields = emptyList()
    }

    if (!withPlaceholders && company != null) {
        getActiveCompany()?.takeIf { id == company.companyId }?.let {
            // Keep the MLS settings already loaded for the active company
            val mlsSearchTypes = it.mlsSearchTypes
            if (mlsSearchTypes != null) company.mlsSearchTypes = mlsSearchTypes

            val mlsTitleFields = it.mlsTitleFields
            if (mlsTitleFields != null) company.mlsTitleFields = mlsTitleFields

            val mlsSubtitleFields = it.mlsSubtitleFields
            if (mlsSubtitleFields != null) company.mlsSubtitleFields = mlsSubtitleFields
        }
    }

    // Company is non-null only when response.data was, so the assertion holds here.
    company?.store(response.data!!)

    if (editingCompanyCustomization && company != null && !company.customizationInProgress) {
        repository.formats.clearFormats(clearTemplates = true, companyId = company.companyId)

        // Not awaited: the function returns before the formats are refetched and the event is
        // posted.
        launch {
            repository.formats.fetchFormats(company.companyId.toString(), false)

            withContext(mainDispatcher) {
                Event("cmdNotifyFormatsChanged").postDelayed(0L)
            }
        }
    }

    return company to response
}
