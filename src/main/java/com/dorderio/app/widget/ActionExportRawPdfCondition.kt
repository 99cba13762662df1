package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFlavor
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionExportRawPdfCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    /**
     * The exact case excluded by ActionShareCondition and ActionScheduleCondition: a raw PDF in the PDF flavor.
     */
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        p1.isRawPdf && isPdfFlavor
}
