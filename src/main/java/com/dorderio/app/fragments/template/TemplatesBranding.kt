/*
 * Handles a templates API response on a Templates screen. It parses the JSON array, drops deleted
 * or pageless templates, and stores the rest in Cache.generatedTemplates. A refresh replaces the
 * cached list and resets pagination, while a later page appends to it. Off the generated-templates
 * screen, the list is cached under dataKey, pagination is updated, and the visible list is filled.
 * On that screen, the list is cached under baseDataKey and listOrGrid redraws. After a refresh,
 * any pending lastTemplateId is opened.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.PaginationData
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R

import org.json.JSONArray

fun Templates.handleBrandingTemplates(response: ApiResponse<*>, refresh: Boolean, paginationData: PaginationData, limit : Int, dataKey: String,baseDataKey: String,templatesApi:Pair<String, String>) {

    // If Logger2.isAlive(this) is false, the function returns at once and changes nothing.
    if (!Logger2.isAlive(this))
        return

    // Null data counts as an empty array when the status is below 300, while a status of 300 or
    // more takes the failure path.
    val array = response.data as JSONArray? ?: if (response.statusCode < 300) JSONArray() else null
    if (array == null) {
        if (dataKey == sourceName) {
            if (isEmpty())
                showEmptyView()

            if (userVisible)
                showErrorMessage(R.string.could_not_fetch_templates)
        }

        refreshFinished()
    } else {
        if (refresh) {
            paginationData.page = 0
            paginationData.offset = 0
        }

        RestrictedTemplate.normalize(array)

        val data = array.toString()

        val templatesSlashed = data.fromJsonOrNull<List<RestrictedTemplate>>()?.mapNotNull {

            if (it.isDeleted || it.pages.isEmpty()) {
                // Deleted templates are skipped silently, others without pages are reported
                if (!it.isDeleted)
                    Logger2.logException(Exception("Template ${it.name} (${it.id}) has no pages"))

                return@mapNotNull null
            }

            return@mapNotNull it
        } ?: emptyList()

        if (screen != Screen.GENERATED_TEMPLATES ) {
            // The offset grows by the raw array length, including dropped templates, so it is 20
            // after a refresh that returns 20 and 40 after the next page. hasMore needs a full
            // page, for example 20 items with a limit of 20.
            paginationData.offset = paginationData.offset + array.length()
            paginationData.hasMore =
                ((templatesApi.second == ServerConfig.brandingApi || templatesApi.second == ServerConfig.brandingApi)) && array.length() >= limit

            if (refresh) {
                Cache.generatedTemplates[dataKey] = templatesSlashed.toMutableList()

                // The cache time is updated only when saveTemplatesApi returns null.
                if (actions.saveTemplatesApi(dataKey, templatesApi) == null)
                    updateCacheTime(dataKey)
            } else
                Cache.generatedTemplates[dataKey]?.addAll(templatesSlashed)

            if (dataKey == sourceName) {
                if (refresh)
                    setItems(templatesSlashed)
                else
                    addTemplates(templatesSlashed)
            }

            refreshFinished()
        } else {
            if (refresh) {
                Cache.generatedTemplates[baseDataKey] = templatesSlashed.toMutableList()

                if (actions.saveTemplatesApi(baseDataKey, templatesApi) == null)
                    updateCacheTime(baseDataKey)

                if (dataKey == sourceName)
                    listOrGrid(refresh = true)
            } else
                Cache.generatedTemplates[baseDataKey]?.addAll(templatesSlashed)
        }
        if (refresh) {
            lastTemplateId?.let { lastTemplateId ->
                // Open the template
                val template = templatesSlashed.find { it.id == lastTemplateId }
                if (template != null) {
                    lastItemId = template.id
                    openTemplate(null, templatesSlashed.indexOf(template), template)
                } else {
                    showFragmentToastRes(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
                }
            }

            // This is cleared after every refresh, whether or not the template was found.
            lastTemplateId = null
        }

        // This check uses the raw array, so a page whose templates were all dropped still counts
        // as loaded.
        if (dataKey == sourceName && array.length() > 0)
            onItemsLoaded(true)
    }
    Logger2.log("items.size: ${items.size}")
}
