/*
 * Returns true for every project, raw PDF or not, whatever JSON or flag is passed, so every
 * project passes.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.pdfMutex
import org.json.JSONObject
import kotlin.jvm.internal.Lambda

internal object ActionMergeCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean): Boolean {
        if (p1.isRawPdf) {
            pdfMutex
        }
        return true
    }
}
