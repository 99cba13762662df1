/*
 * Rejects a raw PDF while isPdfFlavor is true; otherwise passes only if isFunctionAllowed grants
 * "function_share_file" for the JSON p2, which may be null.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isFunctionAllowed
import com.dorderio.app.utilities.isPdfFlavor
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionShareCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        (!p1.isRawPdf || !isPdfFlavor) && isFunctionAllowed("function_share_file", p2)
}
