/*
 * Builds the extra JSON that goes with the feedback form opened from the print-not-supported
 * dialogs. The JSON holds the reason, the project's layout format with several fields removed,
 * which pages were selected, and the size of every page. The handler is a function object that the
 * extension below hands to showFeedbackForm as its joData.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.core.util.toJson
import org.json.JSONObject

private class ContactForSizeInconsistencyHandler(
    private val activity: OrderPrintActivity
) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        joData.put("reason", "print_error")

        joData.put("project_format", activity.project.layoutFormat?.let {
            JSONObject(it.toJson()).apply {
                remove("is_custom")
                remove("num_layouts")
                remove("status")
                remove("formats")
                remove("hidden")
                remove("show_on_menu")
            }
        })

        // The "all" case compares only counts. For example, selected indices [0, 2] out of five
        // pages give "1, 3".
        val selectedPages = activity.pages.let {
            if (it.size == activity.project.pages.size)
                "all"
            else
                it.asSequence().map { it + 1 }.joinToString()
        }

        joData.put("selected_pages", selectedPages)
        // For example, a page labelled "Cover" that is 210 by 297 gives "Cover: 210x297" followed
        // by its unit, and an unlabelled page drops the "label: " prefix.
        joData.put("all_page_sizes", activity.project.pages.joinToString { page ->
            "${if (page.label.isEmpty()) "" else "${page.label}: "}${page.width}x${page.height}${page.unit}"
        })
    }
}

/** The contact button of the print-not-supported dialogs: the feedback form with the pages' sizes. */
fun OrderPrintActivity.contactForSizeInconsistency() =
    showFeedbackForm(includeLog = true, joData = ContactForSizeInconsistencyHandler(this))
