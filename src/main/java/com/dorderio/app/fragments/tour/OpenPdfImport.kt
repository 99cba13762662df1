/*
 * Action that starts PdfImportActivity from a ToolbarActivity through Anko's startActivity. It
 * passes the status's itemId under the "item" extra.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.activity.PdfImportActivity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.core.activity.ToolbarActivity
import org.jetbrains.anko.startActivity

internal class OpenPdfImport(val status: ConversionStatus) : (ToolbarActivity) -> Unit {
            override fun invoke(activity: ToolbarActivity) {
                activity.startActivity<PdfImportActivity>(Pair("item", status.itemId))
            }
        }
