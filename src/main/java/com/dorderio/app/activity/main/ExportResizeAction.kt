/*
 * Resize export action that downloads one page of the activity's project at a predefined page size
 * and then closes the bottom sheet.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.network.DownloadProjectService.PageSize
import com.dorderio.app.utilities.downloadPage
import com.dorderio.core.util.dismissSafely
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class ExportResizeAction(val predefinedSize: PageSize, val activity: DesignEditorActivity, val page: Int, val bottomSheetDialog: BottomSheetDialog) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        // Width, height, bleed and unit all come from predefinedSize, and project!! throws if the
        // activity has no project.
        predefinedSize.run { activity.downloadPage(activity.project!!, page, width, height, bleed, unit) }
        bottomSheetDialog.dismissSafely()
    }
}
