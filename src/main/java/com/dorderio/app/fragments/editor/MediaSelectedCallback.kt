/*
 * Handles the result of picking media. A picked part either replaces the nearest video or is
 * inserted into the list, and errors or a cancellation become a toast or a generic error.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.showGenericError
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import java.io.IOException
import kotlin.jvm.internal.Ref

internal class MediaSelectedCallback(
    private val heavyProcessing: Ref.BooleanRef,
    private val videoParts: VideoParts,
    private val replace: Boolean,
    private val currentItem: VideoPart
) : (VideoPart?, Throwable?) -> Unit {
    override fun invoke(part: VideoPart?, e: Throwable?) {
        // When the heavy-processing flag is set, the dismiss listener attached for it is removed
        // first, so dismissing the dialog here does not run it.
        if (heavyProcessing.element)
            videoParts.progressDialog?.setOnDismissListener(null)

        videoParts.dismissProgressDialog()
        if (part != null && replace) {
            if (videoParts.replaceClosestVideoWith(
                    part,
                    ReplaceCallback(currentItem)
                )
            )
                videoParts.updateButtons(true, callback = UpdateButtonsCallback(videoParts))
        } else if (part != null) {
            // The adapter position is the part's project index minus partOffset, e.g. project
            // index 5 with offset 2 inserts at position 3.
            videoParts.add(
                videoParts.project.parts.indexOf(part) - videoParts.partOffset,
                part
            )

            if (videoParts.isVideoOrder) {
                videoParts.checkShowcaseOrderHint()
                videoParts.scrollToInitialPosition()
            }
        } else if (e is IOException) {
            showFragmentToastRes(videoParts, R.string.the_selected_file_seems_to_be_missing)
        } else if (e != null) {
            videoParts.activity.showGenericError()
        } else {
            showFragmentToastRes(videoParts, R.string.request_cancelled)
        }
    }
}
