/*
 * Fills an AlertBuilder with three export choices for one page.
 */
package com.dorderio.app.activity.main

import android.widget.TextView
import com.dorderio.app.network.DownloadProjectService.PageSize
import com.dorderio.presentations.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class ExportOptionsDialogBuilder(val overrideSize: Ref.BooleanRef, val bSendTo: TextView, val bottomSheetDialog: BottomSheetDialog, val predefinedSize: PageSize, val activity: DesignEditorActivity, val page: Int) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<*>) = alertBuilder.run {
        // Continue keeps the current size: it sets overrideSize and then triggers bSendTo.
        positiveButton(R.string.action_continue, ExportContinueAction(overrideSize, bSendTo, bottomSheetDialog))

        // Resize downloads the page at predefinedSize instead.
        neutralButton(R.string.resize, ExportResizeAction(predefinedSize, activity, page, bottomSheetDialog))

        // Cancel leaves the bottom sheet open.
        negativeButton(android.R.string.cancel, ExportCancelNoOp)
    }
}
