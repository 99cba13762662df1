/*
 * Dialog click handler that ignores the dialog and asks the fragment to open the project in the
 * folder captured when the selection finished.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface
import com.dorderio.app.model.VideoProject
import kotlin.jvm.internal.Lambda

internal class BrandKitVideosOnMediaSelectedEdit(
	private val videos: BrandKitVideos,
	private val project: VideoProject,
	private val folderId: Long
) : Lambda<Unit>(1), (DialogInterface) -> Unit {
	override fun invoke(dlg: DialogInterface) {
		videos.openProject(project, folderId)
	}
}
