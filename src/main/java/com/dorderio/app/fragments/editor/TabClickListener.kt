package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.fragment_pull_out_animations.*

/**
 * The tab buttons of [fragment]'s animation picker: index 0 shows the animation list (with the
 * "animate elements together" box), index 1 the page and in/out duration fields with the page
 * duration slider. The "apply to all pages" box follows the tab shown, as the picker does when the
 * selection changes.
 */
class TabClickListener(
    private val fragment: PullOutAnimations,
    private val index: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val animationTab = index == 0
        val animationVisibility = if (animationTab) View.VISIBLE else View.GONE
        val durationVisibility = if (animationTab) View.GONE else View.VISIBLE

        fragment.recyclerView.visibility = animationVisibility
        fragment.cbAnimateElementsTogether?.visibility = animationVisibility

        fragment.tilPageDuration?.visibility = durationVisibility
        fragment.tilInOutDuration?.visibility = durationVisibility
        fragment.sbPageDuration?.visibility = durationVisibility
        fragment.sbInOutDuration?.visibility = View.GONE

        fragment.cbApplyToAll?.let { checkBox ->
            checkBox.setText(if (animationTab) R.string.apply_same_animation_to_all_pages else R.string.apply_same_duration__to_all_pages)
            checkBox.isChecked = if (animationTab) fragment.project.applyAnimationAllPages else fragment.project.applyDurationAllPages
        }

        fragment.updateHeight()
    }
}
