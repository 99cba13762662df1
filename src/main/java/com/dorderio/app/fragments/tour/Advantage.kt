package com.dorderio.app.fragments.tour

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.presentations.R

/**
 * One advantage of the business plan in BusinessOnboardingAdvantagesAdapter: an icon, a title and
 * a subtitle. Each text is a string resource, or, when the resource is null, built on binding by
 * its lambda (for texts with counts that are only known at run time).
 */
class Advantage(
    @DrawableRes val imageRes: Int,
    @StringRes val titleRes: Int?,
    @StringRes val subtitleRes: Int?,
    val titleText: (() -> CharSequence)? = null,
    val subtitleText: (() -> CharSequence)? = null
)

/** A row of item_business_advantage. */
class AdvantageViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val imageView: ImageView = v.findViewById<ImageView>(R.id.ivIcon)!!
    val title: TextView = v.findViewById<TextView>(R.id.tvTitle)!!
    val subtitle: TextView = v.findViewById<TextView>(R.id.tvSubtitle)!!
}
