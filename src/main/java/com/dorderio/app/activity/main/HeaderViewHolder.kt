package com.dorderio.app.activity.main

import android.view.View
import android.widget.ImageView
import com.dorderio.app.model.ScheduledPost
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.setIcon
import com.dorderio.presentations.R

/**
 * The header row of the scheduled post comparison (layout item_scheduled_post_comparison_header):
 * its apply button switches every post to the new design, or all back when all already use it.
 */
class HeaderViewHolder(
    private val activity: ProjectScheduleComparisonActivity,
    v: View
) : RecyclerViewHolder<ScheduledPost>(activity, v) {
    private val applyButton: ImageView = v.findViewById<ImageView>(R.id.bApply).apply {
        setOnLongClickListener(ApplyLongClickListener(0, activity, this@HeaderViewHolder))
        setOnClickListener {
            val useNew = !activity.useNewVersion.all { it }
            activity.useNewVersion.fill(useNew)
            activity.notifyDataSetChanged()
            activity.updateSubmitText()
        }
    }

    override fun bind(position: Int, item: ScheduledPost) {
        applyButton.setIcon(if (activity.useNewVersion.all { it }) R.drawable.ic_undo_24dp else R.drawable.ic_arrow_forward_24dp)
    }
}
