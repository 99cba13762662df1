/*
 * Handles the response that carries a single restricted template. It parses the body as one
 * template and puts it in place of its restricted placeholder in every cached list. It then posts
 * an event and refreshes the adapter. If a failed template was waiting, it either reopens that
 * template or clears the mark and asks the user to try again. A missing or unparsable body shows a
 * generic error, and refreshFinished runs once on every path.
 */
package com.dorderio.app.fragments

import com.dorderio.app.fragments.template.Templates

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.UNEXPECTED_ERROR
import com.dorderio.core.util.toFlexibleType
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import com.dorderio.app.model.RestrictedItem
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.activity.TemplateTypeToken
import org.json.JSONObject

class FetchBrandingTemplatePagesHandler(private val outer: Templates) : (ApiResponse<*>) -> Unit {
    override fun invoke(response: ApiResponse<*>) {
        (response.content as JSONObject?)?.toString()?.toFlexibleType(TemplateTypeToken())?.let { template ->
            outer.restrictedTemplate = template
            // Only RestrictedItem entries with the same id are replaced; buckets without that id
            // stay unchanged.
            Cache.templatesByKey.values.forEach { bucket ->
                val i = bucket.indexOfFirst { it is RestrictedItem && it.id == template.id }

                if (i > -1)
                    bucket[i] = template
            }
            Event("cmdRestrictedTemplateLoaded", template).postDelayed(0L)

            outer.refreshAdapter()
            if (outer.failedTemplateId != null && (template.id == outer.failedTemplateId)) {
                // The template that failed before is loaded now, so open it
                outer.failedTemplateId = null
                // Marking the id as failedFreeTemplateId means a further failure on this template
                // goes to support in CreateProjectCreditsHandler instead of another reload.
                outer.failedFreeTemplateId = template.id
                outer.openTemplate(null, outer.items.indexOf(template), template)
                outer.refreshFinished()
                // Returns early because refreshFinished was just called; falling through would
                // call it a second time at the end.
                return
            } else if (outer.failedTemplateId != null) {
                outer.failedTemplateId = null
                outer.toast(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
            }
        } ?: run {
            outer.UNEXPECTED_ERROR()
        }

        outer.refreshFinished()
    }
}
