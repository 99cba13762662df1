/*
 * Opens the design editor for a converted PDF project. invoke clears the file-action snackbar and
 * posts a cmdDestroyEditor event with no delay. It then starts DesignEditorActivity with the
 * status's project id and the PDF flag set. Along with the intent it passes a follow-up action,
 * chosen by whether the current activity is a drawer activity.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import org.jetbrains.anko.internals.AnkoInternals

class OpenEditorAction(
    private val entryPoint: PdfEditingEntryPoint,
    private val status: ConversionStatus
) : (ToolbarActivity) -> Unit {

    override fun invoke(it: ToolbarActivity) {
        entryPoint.showFileActionSnackbar(null, null)
        Event("cmdDestroyEditor").postDelayed(0L)
        it.startScreen(
            AnkoInternals.createIntent(
                it,
                DesignEditorActivity::class.java,
                arrayOf(
                    "argProjectId" to status.projectId,
                    "argProjectIsPdf" to true
                )
            ),
            if (it is DrawerActivity) {
                // A drawer activity goes back to its default item; any other activity is closed
                // once the editor starts.
                PdfEditingEntryPointShowDefaultDrawerItem
            } else {
                PdfEditingEntryPointFinishActivity(it)
            }
        )
    }
}
