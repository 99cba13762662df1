/*
 * Answers with EditorFeatures.isEnabled("page.history") alone, so every project gets the same
 * result while that feature setting stays unchanged.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.editor.EditorFeatures
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal object ActionVersionsCondition : Lambda<Boolean>(3), Function3<Project, JSONObject?, Boolean, Boolean> {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = EditorFeatures.isEnabled("page.history")
}
