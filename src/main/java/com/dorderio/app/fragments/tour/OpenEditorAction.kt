package com.dorderio.app.fragments.tour

import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Opens the converted PDF project in the editor after hiding the pending file snackbar.
 */
class OpenEditorAction(
    private val entryPoint: PdfEditingEntryPoint,
    private val status: ConversionStatus
) : (ToolbarActivity) -> Unit {

    override fun invoke(it: ToolbarActivity) {
        entryPoint.showFileActionSnackbar(null, null)
        // The existing editor is told to close before the new one starts, so two editors never
        // hold different projects at once.
        Event("cmdDestroyEditor").postDelayed(0L)
        val andDo: (ToolbarActivity) -> Unit =
            if (it is DrawerActivity) {
                // A drawer activity needs no follow-up; any other activity gets the fallback bound
                // to it.
                ShowStatusClick10Callback
            } else {
                ShowStatusClick10Fallback(it)
            }
        it.startScreen(
            AnkoInternals.createIntent(
                it,
                DesignEditorActivity::class.java,
                arrayOf(
                    "argProjectId" to status.projectId,
                    "argProjectIsPdf" to true
                )
            )
        ) { andDo(it) }
    }
}
