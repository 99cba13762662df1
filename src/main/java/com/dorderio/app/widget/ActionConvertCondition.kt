/*
 * Decides when Action.CONVERT is offered, ignoring team restrictions and the editor flag.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPresentationsUnlocked
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionConvertCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    /**
     * Only designs qualify: any in the PDF flavor, elsewhere only PDFs once presentations are
     * unlocked.
     */
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        (isPdfFlavor || (p1.isPdf && isPresentationsUnlocked)) && p1.isDesign
}
