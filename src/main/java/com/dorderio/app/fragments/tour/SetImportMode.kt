/*
 * Action that calls requestPdfEdit(true) on the entry point when built with isImport true;
 * otherwise invoking it does nothing.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.core.activity.ToolbarActivity

internal class SetImportMode(val isImport: Boolean, val point: PdfEditingEntryPoint) : (ToolbarActivity) -> Unit {
            override fun invoke(activity: ToolbarActivity) {
                if (isImport)
                    point.requestPdfEdit(true)
            }
        }
