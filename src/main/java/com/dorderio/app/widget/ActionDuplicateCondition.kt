/*
 * Passes exactly the projects whose isDesign is true; the JSON argument and the Boolean flag play
 * no part.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionDuplicateCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = p1.isDesign
}
