/*
 * Passes a project only when isInCompanyFlow is false, the editor feature "page.resize" is enabled
 * and the project is not isPrintOnly; the JSON and the flag are unused.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.editor.EditorFeatures
import com.dorderio.app.utilities.isInCompanyFlow
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionResizeCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean): Boolean {
        return !isInCompanyFlow && EditorFeatures.isEnabled("page.resize") && !p1.isPrintOnly
    }
}
