/*
 * Download check for a project: designs only, and the team data must allow file download.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isFunctionAllowed
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionDownloadCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    /**
     * When p3 is true, the condition of Action.ORDER_PRINT must also pass; p3 false skips that
     * check.
     */
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        p1.isDesign && isFunctionAllowed("function_download_file", p2) &&
            (!p3 || Action.ORDER_PRINT.condition.invoke(p1, p2, p3))
}
