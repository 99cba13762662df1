/*
 * A three-argument predicate over a project that returns false for all inputs, a null JSON
 * included.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionEditPostNotForProjects : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = false
}
