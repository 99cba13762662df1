/*
 * Runs when selected media needs lengthy work. It flags heavyProcessing and shows "downloading"
 * when a network call is given, or "processing" otherwise.
 */
package com.dorderio.app.fragments.library

import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class BrandKitVideosOnMediaSelectedProgress(
	private val heavyProcessing: Ref.BooleanRef,
	private val videos: BrandKitVideos
) : Lambda<Unit>(1), (okhttp3.Call?) -> Unit {
	override fun invoke(request: okhttp3.Call?) {
		heavyProcessing.element = true

		videos.showProgress(R.string.this_may_take_a_while, if (request != null) R.string.downloading_file else R.string.processing)

		// The result handler removes this listener before dismissing, so only an early dismissal
		// cancels the request.
		videos.progressDialog?.setOnDismissListener {
			if (heavyProcessing.element)
				request?.cancel()
		}
	}
}
