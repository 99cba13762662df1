/*
 * Action that starts PdfPasswordActivity with the status's itemId as "item" and the ordinal of its
 * action as "index".
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.core.activity.ToolbarActivity
import org.jetbrains.anko.startActivity

internal class OpenPdfPassword(val status: ConversionStatus) : (ToolbarActivity) -> Unit {
            override fun invoke(activity: ToolbarActivity) {
                activity.startActivity<PdfPasswordActivity>(
                    Pair("item", status.itemId),
                    Pair("index", status.action!!.ordinal)
                )
            }
        }
