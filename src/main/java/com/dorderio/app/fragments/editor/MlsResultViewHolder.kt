/*
 * Shows one fixed MlsResult, given at construction, instead of whatever item the recycler binds,
 * so bind does nothing. The image, title and description are filled in onRecycledAt. Tapping the
 * select button hands a back press to the recycler's activity.
 */
package com.dorderio.app.fragments.editor

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.MlsResult
import com.dorderio.core.base.getBackgroundDarkColor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.presentations.R

class MlsResultViewHolder<T : Any>(recycler: Recycler<T>, v: View, item: MlsResult) : RecyclerViewHolder<T>(recycler, v, false) {
    val result = item
    val image: ImageView = v.findViewById(R.id.ivImage)
    val title: TextView = v.findViewById(R.id.tvTitle)
    val description: TextView = v.findViewById(R.id.tvDescription)

    init { recycler.setupItemView(v)

        val bSelect = v.findViewById<View>(R.id.bSelect)

        // Selecting the result sends nothing else; it only triggers the activity's back handling.
        bSelect.setOnPositionClickListener { this@MlsResultViewHolder.recycler?.toolbarActivity?.handleBackPress() }
    }

    override fun bind(position: Int, item: T) {
        // Shows [result] instead of the bound item
    }

    override fun onRecycledAt(position: Int) {
        // Only the first image's thumbnail is used, and it is null when the result has no images.
        val thumbUrl = result.images.firstOrNull()?.thumbnail

        loadImageUrl(thumbUrl, image, this, {
            it.fit().centerCrop()
            it.placeholder(ColorDrawable(itemView.context.getBackgroundDarkColor()))
                .error(R.drawable.image_placeholder)
        })

        title.text = result.title
        description.text = result.description
    }
}
