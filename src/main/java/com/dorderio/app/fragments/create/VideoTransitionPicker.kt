package com.dorderio.app.fragments.create

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.presentations.R

/**
 * The part types that can go between two video segments as a transition (those with a transition
 * title); picking one posts it as the transition to add in the editor video flow.
 */
class VideoTransitionPicker : RecyclerScreenFragment<VideoPart.Type>() {

    override val screen = Screen.VIDEO_TRANSITION_PICKER

    override val initialItems: List<VideoPart.Type>
        get() = VideoPart.Type.values().filter { it.hasTransitionTitle }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_image_source

    override fun createViewHolder(viewType: Int, view: View) = TransitionViewHolder(view)

    override fun onItemClick(position: Int, v: View) {
        val type = items.getOrNull(position) ?: return

        Event("cmdTransitionSelected", payload = type, pickingFlow = MediaPickingFlow.EDITOR_VIDEO).postDelayed(0L)
    }

    inner class TransitionViewHolder(v: View) : BaseItemHolder(v) {
        val icon: ImageView = v.findViewById(R.id.ivIcon)
        val label: TextView = v.findViewById(R.id.tvSource)

        override fun bind(position: Int, item: VideoPart.Type) {
            icon.setImageResource(item.iconId)
            label.text = item.transitionTitleId?.let { getTextResource(it) }
        }
    }
}
