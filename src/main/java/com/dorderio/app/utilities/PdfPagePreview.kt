package com.dorderio.app.utilities

import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Project
import com.dorderio.presentations.R
import com.squareup.picasso.RequestCreator

/**
 * Shows page [pageIndex] of the PDF [project] in the page image (ivPage) of [holder], as [render]
 * does for an image view: [size] (medium when null) and [cacheOnly] as there; [onRequest] may
 * change each request before it loads.
 */
fun loadPdfPage(
    activity: FragmentActivity,
    project: Project,
    pageIndex: Int,
    holder: RecyclerView.ViewHolder,
    size: RenderSize?,
    cacheOnly: Boolean,
    onRequest: (RequestCreator, Boolean) -> Unit
) {
    val target = holder.itemView.findViewById<ImageView>(R.id.ivPage) ?: return
    activity.render(project, pageIndex, target, size ?: RenderSize.MEDIUM, cacheOnly, onRequest)
}
