/*
 * Starts shrinking the status's PDF. invoke posts DrawerItem.CONVERT on the default EventBus, then
 * sends PdfConvertService the SHRINK_PDF ordinal as index and the status URL as item.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.DrawerItem
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.startServiceSafely
import de.greenrobot.event.EventBus
import org.jetbrains.anko.internals.AnkoInternals

class ShrinkPdfAction(
    private val status: ConversionStatus
) : (ToolbarActivity) -> Unit {

    override fun invoke(it: ToolbarActivity) {
        EventBus.getDefault().post(DrawerItem.CONVERT)

        it.startServiceSafely(
            AnkoInternals.createIntent(
                it,
                PdfConvertService::class.java,
                arrayOf(
                    "index" to PdfConvertService.Action.SHRINK_PDF.ordinal,
                    "item" to status.url
                )
            ).setData(null)
        )
    }
}
