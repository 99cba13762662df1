/*
 * True for any project that is not a design; a design passes only when isOwnedByCurrentUser holds
 * and isInCompanyFlow is false.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isInCompanyFlow
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionDeleteCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    /**
     * The JSON and Boolean arguments are not read.
     */
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        !p1.isDesign || (!isInCompanyFlow && p1.isOwnedByCurrentUser)
}
