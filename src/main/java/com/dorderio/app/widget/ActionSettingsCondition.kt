/*
 * The result depends only on isPresentationsApp, so all projects get the same answer at a given
 * moment, and the three arguments are unused.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPresentationsApp
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionSettingsCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = isPresentationsApp
}
