/*
 * Only a raw PDF with at least two printable pages passes. For example, a printablePageCount of 1
 * gives false and 2 gives true.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionSplitCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        if (p1.isRawPdf) p1.printablePageCount > 1 else false
}
