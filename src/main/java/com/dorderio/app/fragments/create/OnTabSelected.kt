/*
 * Fetches standard sizes first and sets progress visibility to 8 whatever the outcome. On failure
 * it shows an error. On success it either shows the add-format dialog through the toolbar activity
 * or starts FormatOrderActivity for a result. Both paths can pass the collection ordinal as
 * argTemplatesCollection.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.util.Logger2
import org.jetbrains.anko.internals.AnkoInternals
import com.dorderio.core.util.ColorUtils2

internal suspend fun Create.onTabSelected(addOwnFormat: Boolean) {
    // Suspends until the fetch finishes, so navigation never starts before the sizes have loaded.
    val fetched = sizeRepository.fetchStandardSizes().success
    setProgressVisibility(8)
    if (!fetched) showErrorMessage()
    else {
        if (addOwnFormat) {
            val builder = Logger2.toolbarActivity(this)
            if (builder != null) {
                val f = DialogScreen.ADD_FORMAT.create().apply {
                    // The dialog gets the collection argument only when collection is non-null,
                    // while the activity path sends -1 instead.
                    collection?.let { ColorUtils2.withArgs(this, "argTemplatesCollection" to it.ordinal) }
                }
                builder.showDialog(f, false)
            }
        } else {
            // With no attached activity, no intent is built, so nothing is started.
            val i = activity?.let {
                AnkoInternals.createIntent(
                    it,
                    FormatOrderActivity::class.java,
                    "argCreateFlow" to true,
                    "argTemplatesCollection" to (collection?.ordinal ?: -1)
                )
            }

            if (i != null) {
                startActivityForResult(i, 6001)
            }
        }
    }
}
