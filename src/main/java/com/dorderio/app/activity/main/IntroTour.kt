/*
 * A tour page that plays a per-page raw video inside a framed image. Once the frame is laid out,
 * the video margins are scaled to the frame's actual size. Playback starts when the page is
 * visible to the user and resumed, and stops when it is hidden or paused. On tablets,
 * configuration changes reset the box padding and the video container margin. shouldShow combines
 * the stored tour flags with the activity and tablet checks.
 */
package com.dorderio.app.activity.main

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.dorderio.app.Screen
import com.dorderio.app.utilities.introTourForced
import com.dorderio.app.utilities.introTourHidden
import com.dorderio.app.utilities.introTourSkipped
import com.dorderio.app.utilities.showsFreeCreationPromo
import com.dorderio.core.fragment.TourPage
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.logException
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toUri
import com.dorderio.presentations.R
import com.dorderio.core.base.appPackageName
import com.dorderio.core.base.res
import com.dorderio.core.base.resDimenPx
import com.dorderio.core.base.resFormat
import com.dorderio.core.base.resToId

class IntroTour : TourPage() {

    override val screenName = "Intro"
    override val screen = Screen.TOUR_INTRO

    /**
     * Null until onCreateView finds the view, and also null if R.id.vv is not a VideoView.
     */
    private var videoView: VideoView? = null

    // region Lifecycle
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        videoView = getView()?.findViewById<View>(R.id.vv) as? VideoView

        // The resource margins are sized for the frame dimensions. Each margin is multiplied by
        // the laid-out size and divided by the frame size, using integer math. For example, a left
        // margin of 20 in a frame 300 wide, drawn 600 wide, becomes 20*600/300 = 40.
        getView()?.findViewById<View>(R.id.ivVideoFrame)?.onLaidOut(this) {
            val (frameW, frameH) = R.dimen.intro_video_frame_width.resDimenPx to R.dimen.intro_video_frame_height.resDimenPx
            val params = videoView!!.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null)
                params.setMargins(
                    R.dimen.intro_video_margin_left.resDimenPx * width / frameW,
                    R.dimen.intro_video_margin_top.resDimenPx * height / frameH,
                    R.dimen.intro_video_margin_right.resDimenPx * width / frameW,
                    R.dimen.intro_video_margin_bottom.resDimenPx * height / frameH
                )
            videoView!!.requestLayout()
        }

        // Only the first page swaps its description for the free-creation promo text and drops the
        // divider.
        if (page == 0 && showsFreeCreationPromo()) {
            getView()?.findViewById<View>(R.id.vDivider)?.visibility = View.GONE
            (getView()?.findViewById<View>(R.id.tvDescription) as? TextView)?.text =
                resFormat(R.string.create_s_for_free, R.string.app_creation_name.res)
        }
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible) playVideo()
        else videoView?.stopPlayback()
    }

    override fun onResume() {
        super.onResume()
        // A page that becomes visible while paused gets no call through onUserVisibilityChanged
        // after resume, so playback is restarted here.
        if (userVisible) playVideo()
    }

    override fun onPause() {
        // Playback is stopped before the superclass pauses.
        videoView?.stopPlayback()

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (isTablet) {
            // Only the top and bottom padding change; the left and right padding stay as they are.
            boxView.setPadding(
                boxView.paddingLeft,
                R.dimen.intro_margin_top.resDimenPx,
                boxView.paddingRight,
                R.dimen.intro_margin_bottom.resDimenPx
            )

            getView()?.findViewById<View>(R.id.rlVideo)?.let {
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = R.dimen.intro_margin_top.resDimenPx
                it.requestLayout()
            }
        }
    }
    // endregion

    // region TourPage implementation
    val boxView: View
        get() = getView()?.findViewById<View>(R.id.flBox) ?: requireView()

    fun onLeave() {}

    fun shouldShow(): Boolean {
        // Shown when the tour is not hidden (or is forced), has not been skipped, the page is
        // active, and the device is not a tablet. Being forced does not override skipping.
        return (!introTourHidden() || introTourForced()) && !introTourSkipped() && isActive && !isTablet
    }

    fun isDismissible() = true
    // endregion

    // region Implementation
    private fun playVideo(): Throwable? = try {
        videoView?.apply {
            // For example, page 0 gives "intro_1", since screenName is "Intro".
            val videoFileName = "${screenName.toLowerCaseUS()}_${page + 1}"
            val rawId = videoFileName.resToId("raw")
            setVideoURI("android.resource://$appPackageName/$rawId".toUri())
            start()
        }
        // Returns null on success. Any failure in lookup or playback is logged and returned
        // instead of being thrown.
        null
    } catch (t: Throwable) {
        logException(6, t)
        t
    }
    // endregion
}
