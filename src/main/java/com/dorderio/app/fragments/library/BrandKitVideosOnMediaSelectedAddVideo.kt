/*
 * Dialog click handler that saves the selected project into the fragment's current folder when
 * write-storage permission is already granted; otherwise it keeps the project in the fragment's
 * pendingProject field.
 */
package com.dorderio.app.fragments.library

import android.Manifest
import android.content.DialogInterface
import com.dorderio.app.model.VideoProject
import com.dorderio.core.util.requestPermissions
import kotlin.jvm.internal.Lambda

internal class BrandKitVideosOnMediaSelectedAddVideo(
	private val videos: BrandKitVideos,
	private val project: VideoProject
) : Lambda<Unit>(1), (DialogInterface) -> Unit {
	override fun invoke(dlg: DialogInterface) {
		if (videos.requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode = 9007))
			// If the fragment has no activity, the save is skipped without any message, and the
			// project is not stored as pending.
			videos.activity?.let { activity -> project.save(activity, true, brandKitContext = videos.brandKitContext, folderId = videos.currentFolderId()) }
		else
			videos.pendingProject = project
	}
}
