/*
 * Rejects a raw PDF while isPdfFlavor is true; any other project passes only if isPremiumOrTrial.
 * For example, a raw PDF in another flavor on a trial gives true.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFlavor
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionScheduleCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        (!p1.isRawPdf || !isPdfFlavor) && p1.isPremiumOrTrial
}
