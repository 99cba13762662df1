/*
 * Needs isFunctionAllowed to grant "function_share_file" for the JSON p2 and
 * hasAnyMicroAppAvailable to be true; unlike ActionShareCondition, it never looks at the project
 * itself.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hasAnyMicroAppAvailable
import com.dorderio.app.utilities.isFunctionAllowed
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionShareWithMicroAppCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        isFunctionAllowed("function_share_file", p2) && hasAnyMicroAppAvailable
}
