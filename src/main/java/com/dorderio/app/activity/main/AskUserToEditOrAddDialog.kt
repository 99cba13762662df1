/*
 * Sets up the choice dialog for a video project. The edit button sends the project and the
 * optional intent tweak to the video editor. The add-video button saves the project and steps
 * back. How it saves depends on brand kit support: when it applies, the user first picks a brand
 * kit, and that choice is stored on Projects before saving.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.content.Intent
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPermitted
import com.dorderio.app.utilities.selectBrandKit
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder

class AskUserToEditOrAddDialog(
    private val projects: Projects,
    private val project: VideoProject,
    private val modify: ((Intent) -> Unit)?
) : Lambda<Unit>(1), Function1<AlertBuilder<DialogInterface>, Unit> {

    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        with(alert) {
            positiveButton(com.stripe.android.R.string.edit) {
                projects.openVideoEditor(project, modify)
            }

            neutralPressed(R.string.add_video) {
                // All four conditions must hold for the brand kit picker. Otherwise the project is
                // saved with the current brand kit context, which may be null, along with the
                // YouTube flag.
                if (projects.useInEditorAfterUpload && projects.brandKitContext != null && isInCompanyFlow && isPermitted("assets_manage")) {
                    val activity = projects.activity

                    // With no attached activity this branch does nothing: it neither saves nor
                    // goes back.
                    if (activity != null) {
                        activity.selectBrandKit(true, projects.brandKitContext!!) {
                            projects.brandKitContext = it

                            projects.saveVideoProject(project, true, it)

                            projects.goBack2()
                        }
                    }
                } else {
                    projects.saveVideoProjectWithPermissions(project, true, projects.brandKitContext, projects.isYouTube)

                    projects.goBack2()
                }
            }
        }
    }
}
