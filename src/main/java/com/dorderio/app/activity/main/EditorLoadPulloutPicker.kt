/*
 * Prepares the editor to show a pull-out picker screen. It first writes flags into the screen's
 * argument bundle, then lays out the bars, overlay, title and toolbar for either a fullscreen or a
 * partial pull-out. The argument flags are set before the layout calls.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.utilities.hasPlusOrCompanyAccess
import com.dorderio.app.utilities.isCreditsEnabled
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R

class EditorLoadPulloutPicker(
    private val fullscreen: Boolean,
    private val screen: ScreenFragment,
    private val desiredHeight: Int?,
) :
    (EditorActivity) -> Unit {
    override fun invoke(it: EditorActivity) {
        if (fullscreen)
            // Fullscreen pickers drop the remembered pull-out height.
            it.lastPulloutHeight = null

        // The nested scrolling lock flag is true only for a partial pull-out with no requested
        // height. For example, fullscreen=false and desiredHeight=null give true, while
        // desiredHeight=400 gives false.
        Logger2.argsOf(screen).putBoolean("cmdToggleNestedScrollingLock", !fullscreen && desiredHeight == null)

        // Only the element, photo and text pickers receive the add-own-elements and delegate-shape
        // flags from the activity.
        if (screen.screen == Screen.PULL_OUT_ELEMENT_PICKER || screen.screen == Screen.PULL_OUT_PHOTO_PICKER || screen.screen == Screen.PULL_OUT_TEXT_PICKER) {
            Logger2.argsOf(screen).putBoolean("argAddOwnElements", it.addOwnElements())
            Logger2.argsOf(screen).putBoolean("argDelegateShapeRequests", it.delegateShapeRequests())
        }

        with(it.pullOutState) {
            // If a pull-out is already shown and this one goes fullscreen, its bars are hidden
            // first. The animations screen is the exception.
            if (shown && fullscreen && screen.screen != Screen.PULL_OUT_ANIMATIONS) {
                it.hidePulloutBars(true)
            }
        }

        it.setFragmentOptions(32, screen)

        it.updateBarsLayout(
            alpha = true,
            desiredHeight = desiredHeight,
            expanded = false,
            flagAsUserInteraction = fullscreen
        )

        // The overlay also stays on for a partial pull-out whenever the activity already reports a
        // current picker.
        it.setFullscreenOverlay(fullscreen || it.currentPicker() != null)

        // Fullscreen screens get a title by type. Among non-fullscreen screens, only animations
        // gets one. A null result hides the title view.
        val titleResId = if (fullscreen) {
            when (screen.screen) {
                Screen.PULL_OUT_ELEMENT_PICKER -> R.string.add_elements
                Screen.PULL_OUT_PHOTO_PICKER -> R.string.add_images
                Screen.PULL_OUT_TEXT_PICKER -> R.string.add_text
                Screen.PULL_OUT_VIDEO_PICKER -> R.string.add_videos
                Screen.PULL_OUT_PAGE_ORDER -> R.string.manage_pages
                Screen.PULL_OUT_PART_ORDER -> R.string.manage_segments
                Screen.PULL_OUT_AUDIO_MANAGER -> R.string.manage_audio
                // The payment screen shows the pay wording when the user has plus, company or
                // credit access, and the premium image title otherwise.
                Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT -> if (hasPlusOrCompanyAccess || isCreditsEnabled) R.string.confirm_and_pay else R.string.shutterstock_premium_image
                else -> null
            }
        } else if (screen.screen == Screen.PULL_OUT_ANIMATIONS) {
            it.animationsTitleRes
        } else null

        if (titleResId != null)
            (it.findCachedViewById(ViewIds.tvPickerTitle) as TextView).setText(titleResId)

        (it.findCachedViewById(ViewIds.tvPickerTitle) as TextView).visibility = if (titleResId != null) View.VISIBLE else View.GONE

        // The toolbar is hidden only for payment, animations and AI text. For example,
        // PULL_OUT_PAGE_ORDER maps to false, which negates to visible.
        it.setToolbarVisible(!when (screen.screen) {
            Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT,
            Screen.PULL_OUT_ANIMATIONS,
            Screen.PULL_OUT_AI_TEXT -> true
            else -> false
        })
    }
}
