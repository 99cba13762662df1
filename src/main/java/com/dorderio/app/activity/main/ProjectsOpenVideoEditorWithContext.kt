/*
 * Opens the video editor for one project once a brand kit context is chosen, passing that
 * context's ordinal and the list's after-upload setting as intent extras.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.VideoProject

/**
 * modify is applied to the editor intent by invoke.
 */
internal class ProjectsOpenVideoEditorWithContext(val projects: Projects, val project: VideoProject, val modify: Intent.() -> Unit) : (BrandKitContext) -> Unit {
    override fun invoke(context: BrandKitContext) {
        projects.openVideoEditor(project) {
            putExtra("argBrandKitContext", context.ordinal)
            putExtra("argUseInEditorAfterUploadToBrandKit", projects.useInEditorAfterUpload)
            // Runs after the fixed extras, so the caller's changes can replace either of them.
            this.modify()
        }
    }
}
