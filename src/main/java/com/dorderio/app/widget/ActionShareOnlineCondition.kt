/*
 * Delegates entirely to the project's canShareOnline(); the nullable JSON and the Boolean flag are
 * not consulted.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionShareOnlineCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        p1.canShareOnline()
}
