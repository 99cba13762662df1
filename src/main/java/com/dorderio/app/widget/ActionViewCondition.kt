/*
 * Returns isBackgroundRemoverFlavor for every project, so the answer never depends on the project,
 * the JSON or the flag.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isBackgroundRemoverFlavor
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionViewCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = isBackgroundRemoverFlavor
}
