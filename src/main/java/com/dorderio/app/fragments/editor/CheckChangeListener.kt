package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.CompoundButton
import kotlinx.android.synthetic.main.fragment_pull_out_animations.*

/**
 * The check boxes of [fragment]'s animation picker. Index 0 is "apply to all pages": it sets the
 * project's all-pages flag of the tab that shows (animation while the animation list shows,
 * duration otherwise) and sends the current page's values with it. Index 1 is "animate elements
 * together" for the current page. A box set to the value already stored (as the picker does when
 * it syncs the boxes) changes nothing.
 */
class CheckChangeListener(
    private val fragment: PullOutAnimations,
    private val index: Int
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val project = fragment.project

        when (index) {
            0 -> {
                val animationTab = fragment.recyclerView.visibility == View.VISIBLE
                if (animationTab) {
                    if (project.applyAnimationAllPages == isChecked) return
                    project.applyAnimationAllPages = isChecked
                } else {
                    if (project.applyDurationAllPages == isChecked) return
                    project.applyDurationAllPages = isChecked
                }

                PullOutAnimations.sendAnimationUpdate(fragment, newAnimation = animationTab, newDuration = !animationTab)
            }

            1 -> {
                val page = fragment.currentPage() ?: return
                if (page.animateElementsTogether == isChecked) return
                page.animateElementsTogether = isChecked

                PullOutAnimations.sendAnimationUpdate(fragment, newAnimation = true)
            }
        }
    }
}
