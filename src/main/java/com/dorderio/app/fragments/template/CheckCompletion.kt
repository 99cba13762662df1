/*
 * Opens the credit-purchase screen for a template. It combines the template's intent extras with
 * the credit the template requires for the chosen format, then adds an editor index and a captured
 * preview URL when they exist, and starts the screen from the fragment.
 */
package com.dorderio.app.fragments.template

import android.view.View
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.StockTemplate
import com.dorderio.app.model.Template
import org.jetbrains.anko.intentFor

suspend fun TemplateActions.checkCompletion(
    view: View?,
    position: Int,
    item: Template,
    format: LayoutFormat?
) {
    val previewUri = view?.let { getPreviewUri(it, position, item) }

    val params = arrayOf(
        *getTemplateArguments(item, null, null, null).toPairs(),
        "argRequiredCredit" to (item as StockTemplate).getRequiredCredit(format)
    )

    val created = fragment.activity?.intentFor<AvailableCreditActivity>(*params) ?: return

    if (isInEditor)
        // The index is the number of RestrictedTemplate items before position; for items [R, S, R,
        // S] at position 3, two non-restricted items come first, so the index is 3 - 2 = 1.
        created.putExtra("index", position - items.subList(0, position).count { it !is RestrictedTemplate })

    if (previewUri != null)
        created.putExtra("argPreviewUrl", previewUri.toString())

    fragment.startActivity(created)
}
