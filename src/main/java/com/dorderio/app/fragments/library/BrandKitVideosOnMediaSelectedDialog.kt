/*
 * Configures the alert builder that BrandKitVideosOnMediaSelectedResult supplies. R.string.edit is
 * passed to d with the edit handler, and the add-video handler becomes the negative button; both
 * handlers share the same fragment and project.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface
import com.dorderio.app.model.VideoProject
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder

internal class BrandKitVideosOnMediaSelectedDialog(
	private val videos: BrandKitVideos,
	private val project: VideoProject,
	private val folderId: Long
) : Lambda<Unit>(1), (AlertBuilder<DialogInterface>) -> Unit {
	override fun invoke(dialog: AlertBuilder<DialogInterface>) {
		dialog.apply {
			d(R.string.edit, BrandKitVideosOnMediaSelectedEdit(videos, project, folderId))
			negativeButton(R.string.add_video, BrandKitVideosOnMediaSelectedAddVideo(videos, project))
		}
	}
}
