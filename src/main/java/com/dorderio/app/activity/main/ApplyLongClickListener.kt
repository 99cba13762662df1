package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.showViewToastRes
import com.dorderio.presentations.R

/**
 * The long click of a comparison screen's apply button: a toast next to it tells what a tap does
 * ([kind] 1: the row's post is updated to the new design; 0: the header's, every post).
 */
class ApplyLongClickListener(
    private val kind: Int,
    private val activity: ProjectScheduleComparisonActivity,
    private val holder: RecyclerViewHolder<*>
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        val view = v ?: return false
        return view.showViewToastRes(if (kind == 1) R.string.update_scheduled_post else R.string.update_scheduled_posts)
    }
}
