package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isInCompanyFlow
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionArchiveCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    /**
     * The opposite case to ActionDeleteCondition for designs: company flow or another owner. Non-designs never
     * qualify.
     */
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
        p1.isDesign && (isInCompanyFlow || !p1.isOwnedByCurrentUser)
}
