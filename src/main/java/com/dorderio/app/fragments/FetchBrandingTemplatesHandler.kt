/*
 * Handles one page of templates for a list key. It drops hidden templates and templates without
 * pages, updates pagination and the shared template cache, and passes items to the list only when
 * the key is the one on screen. On the generated-templates screen the results are cached under the
 * base key instead, and a refresh calls fetchTemplates again. After a refresh it tries to reopen a
 * template that failed before. A failed response shows an error only for the list on screen, and
 * only while it is visible.
 */
package com.dorderio.app.fragments

import com.dorderio.app.fragments.template.Templates

import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.UNABLE_TO_GET_DATA
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.toFlexibleType
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import com.dorderio.app.model.PaginationData
import com.dorderio.app.model.TemplateItem
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.model.TemplateListTypeToken
import com.dorderio.core.util.isUsable
import org.json.JSONArray

class FetchBrandingTemplatesHandler(
    private val outer: Templates,
    private val refresh: Boolean,
    private val paginationData: PaginationData,
    private val dataKey: String,
    private val baseDataKey: String
) : (ApiResponse<*>) -> Unit {

    override fun invoke(response: ApiResponse<*>) {
        // Returns without touching the cache or the UI when isUsable reports false.
        if (!outer.isUsable())
            return

        // A 204 response without content counts as an empty list
        (response.content as JSONArray? ?: if (response.code == 204) JSONArray() else null)?.let { content ->
            if (refresh) {
                // A refresh restarts pagination, so the offset added below counts from zero.
                paginationData.page = 0
                paginationData.offset = 0
            }

            // Hidden templates are dropped without a log and templates with no pages are dropped
            // with a log. A body that cannot be parsed gives an empty list rather than the error
            // branch.
            val templates = content.toString().toFlexibleType(TemplateListTypeToken())
                ?.filter { item ->
                    (!item.isHidden() &&
                        if (item.pages.isNotEmpty())
                            true
                        else {
                            logException(Exception("Template ${item.title} (${item.id}) has no pages"))
                            false
                        }
                    )
                }
                .orEmpty()

            if (outer.screen != Screen.GENERATED_TEMPLATES) {
                // The offset grows by the raw count, filtered templates included, so the next page
                // starts after everything the server sent. Example: 20 returned with 3 hidden
                // gives offset +20 but 17 items.
                paginationData.offset += content.length()

                // A refresh replaces the cached list with a new mutable copy, and later pages
                // append to it. If no list exists yet for the key, the append is skipped.
                Cache.templatesByKey.let { cache ->
                    if (refresh) {
                        cache[dataKey] = templates.toMutableList<TemplateItem>()

                        outer.markRefreshed(dataKey)
                    } else
                        cache[dataKey]?.addAll(templates)
                }

                // Only the list on screen is given to the adapter; other keys are only cached.
                if (dataKey == outer.listId) {
                    if (refresh)
                        outer.setItems(templates)
                    else
                        outer.addItems(templates)
                }

                outer.refreshFinished()
            } else {
                // For generated templates the offset is not advanced and refreshFinished is not
                // called on this path.
                if (refresh) {
                    Cache.templatesByKey[baseDataKey] = templates.toMutableList<TemplateItem>()

                    outer.markRefreshed(baseDataKey)

                    if (dataKey == outer.listId)
                        // Refresh is always true here, so fetchTemplates is called again for a
                        // refresh of the list on screen.
                        outer.fetchTemplates(refresh)
                } else
                    Cache.templatesByKey[baseDataKey]?.addAll(templates)
            }

            // The failed template is looked up by id among the filtered results only. If found, it
            // is marked in failedFreeTemplateId and opened; if not, the user is asked to try
            // again.
            if (refresh && outer.failedTemplateId != null) {
                templates.find { it.id == outer.failedTemplateId }
                    ?.let { template ->
                        outer.failedFreeTemplateId = template.id
                        outer.openTemplate(null, outer.items.indexOf(template), template)
                    }
                    ?: outer.toast(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
            }

            if (refresh)
                // Cleared after every refresh, found or not, so the reopen is tried only once.
                outer.failedTemplateId = null
        } ?: run {
            // On failure, only the list on screen reacts: an empty list refreshes the adapter, and
            // a visible screen shows the fetch error.
            if (dataKey == outer.listId) {
                if (outer.isEmpty())
                    outer.refreshAdapter()

                if (outer.visibleToUser)
                    outer.UNABLE_TO_GET_DATA(R.string.could_not_fetch_templates)
            }

            outer.refreshFinished()
        }

        logDebug("items.size: ${outer.items.size}")
    }
}
