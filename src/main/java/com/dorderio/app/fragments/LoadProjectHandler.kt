/*
 * Callback that receives a loaded project, its id and a validity time, and passes them to
 * loadEditorForProject on the fragment together with the template, view and position it captured.
 */
package com.dorderio.app.fragments

import com.dorderio.app.fragments.template.Templates

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.model.TemplateItem
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class LoadProjectHandler(
    private val outer: Templates,
    private val position: Int,
    private val item: TemplateItem,
    private val itemView: View,
    private val previewOverrideUrl: String?,
    private val blankTemplateOrGrid: Boolean,
    private val editorParams: JSONObject?,
    private val startAtPage: Ref.ObjectRef<Int?>
) : (Project?, String, Long) -> Unit {
    override fun invoke(project: Project?, projectId: String, projectTypeValidUntil: Long) {
        // editorParams is passed only for a blank template or grid, otherwise null. startAtPage is
        // read from the shared reference when the callback runs, so a value set after construction
        // is used. The fourth argument is always false.
        outer.loadEditorForProject(
            position,
            item,
            itemView,
            false,
            project,
            previewOverrideUrl,
            blankTemplateOrGrid,
            if (blankTemplateOrGrid) editorParams else null,
            projectId,
            startAtPage.element,
            projectTypeValidUntil
        )
    }
}
