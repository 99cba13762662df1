/*
 * Resize action that asks the activity to open a copy of the project at the predefined cover
 * size's width, height, unit and format id.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.utilities.openDesignCopyWithSize

internal class ExportOptionsShareResize(
    private val predefinedSize: DownloadProjectService.CoverSize,
    private val exportOptions: ExportOptions,
    private val firstSelectedPageIndex: Int
) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        val dps = predefinedSize

        // The page argument is firstSelectedPageIndex + 1, so index 0 is passed as 1. Both calls
        // use ?., so neither runs when activity is null.
        exportOptions.activity?.openDesignCopyWithSize(exportOptions.project, firstSelectedPageIndex + 1, dps.width, dps.height, dps.unit, dps.formatId)
        // The activity is closed right after the resized copy is requested.
        exportOptions.activity?.finish()
    }
}
