/*
 * Completion callback for media selection. It holds the fragment weakly and shares heavyProcessing
 * with the progress callback. It closes whatever progress UI is showing, then offers the
 * edit-or-add dialog for a created project or reports why nothing was produced.
 */
package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.showGenericError
import com.dorderio.core.util.alertCompatForFragment
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class BrandKitVideosOnMediaSelectedResult(
	private val fragmentRef: WeakReference<BrandKitVideos>,
	private val heavyProcessing: Ref.BooleanRef,
	private val folderId: Long
) : Lambda<Unit>(2), (VideoProject?, Throwable?) -> Unit {
	override fun invoke(project: VideoProject?, e: Throwable?) {
		// If the fragment has already been collected, the result is dropped and nothing is shown.
		fragmentRef.get()?.apply {
			if (heavyProcessing.element) {
				// Cleared first so this dismissal doesn't cancel a request that has already
				// finished.
				progressDialog?.setOnDismissListener(null)
				dismissProgressDialog()
			}

			setMainProgressVisibility(View.GONE)

			// A project wins even if an error is also passed. IOException is checked before the
			// generic case, and a null project with no error is treated as a cancellation.
			if (project != null)
				alertCompatForFragment(
					titleId = R.string.edit_your_videos_for_free_using_our_video_editor,
					null,
					builder = BrandKitVideosOnMediaSelectedDialog(videos = this, project = project, folderId = this@BrandKitVideosOnMediaSelectedResult.folderId)
				).showAlert()
			else if (e is IOException)
				showFragmentToastRes(R.string.the_selected_file_seems_to_be_missing)
			else if (e != null)
				activity.showGenericError()
			else
				showFragmentToastRes(R.string.request_cancelled)
		}
	}
}
