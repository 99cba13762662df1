/*
 * Passes only raw-PDF projects, and only while isPresentationsApp is true and isInCompanyFlow is
 * false; the JSON and the flag are ignored.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPresentationsApp
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionImportCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        isPresentationsApp && p1.isRawPdf && !isInCompanyFlow
}
