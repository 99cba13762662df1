/*
 * Passes a project only when it is both a design and isOwnedByCurrentUser; the JSON and the flag
 * are ignored.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionTeamUpCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = p1.isDesign && p1.isOwnedByCurrentUser
}
