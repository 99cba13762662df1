/*
 * Accepts every project: invoke returns true and reads none of its three arguments.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionEditCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = true
}
