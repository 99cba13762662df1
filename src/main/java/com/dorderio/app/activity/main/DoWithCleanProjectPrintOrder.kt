/*
 * Starts the print order screen for the current project and pending print pages, passing the cache
 * key and the repair flag from the launching intent, then dismisses the progress dialog.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.internals.AnkoInternals

class DoWithCleanProjectPrintOrder(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.project?.apply {
            activity.printPages?.let { printPages ->
                val params = arrayOf(
                    "argProject" to getCacheKey(),
                    "argPrintPages" to printPages,
                    "argPrintRepairProject" to activity.intent.getBooleanExtra("argPrintRepairProject", false)
                )

                AnkoInternals.internalStartActivityForResult(activity, OrderPrintActivity::class.java, 9002, params)
                // Cleared so a repeated call starts no second order screen; the dialog is
                // dismissed even when nothing starts.
                activity.printPages = null
            }
        }

        activity.dismissProgressDialog()
    }
}
