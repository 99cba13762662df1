/*
 * Decides when Action.CHANGE_TEMPLATE is offered, from the app flavor and the project's kind
 * alone.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isBackgroundRemoverFlavor
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionChangeTemplateCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean): Boolean {
        // Team restrictions (p2) and the editor flag (p3) play no part.
        return !isBackgroundRemoverFlavor && !p1.isPdf && !p1.isPrintOnly
    }
}
