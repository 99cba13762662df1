/*
 * Styles one pager tab view and then passes the receiver and the view to callback. Custom
 * drawables, colors and tint are applied only when they are non-null. The icon area falls back
 * from an icon resource to the short name and then to a default. The title text is set after all
 * layout changes.
 */
package com.dorderio.app.fragments.create

import android.content.res.ColorStateList
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorderio.app.model.LayoutFormat
import com.dorderio.core.base.Pager
import com.dorderio.presentations.R

fun Formats.applyCustomizedTab(
    customBackground: StateListDrawable?,
    rlBackground: View,
    customNameTextColor: ColorStateList?,
    tvName: TextView,
    tvCampaign: TextView?,
    format: LayoutFormat,
    customIconBackground: StateListDrawable?,
    ivIcon: ImageView,
    iconId: Int,
    customIconTint: ColorStateList?,
    shortName: String?,
    tvTitle: TextView,
    campaignName: String?,
    displayedTitle: String,
    callback: (Pager, View) -> Unit,
    view: View
) {
    if (customBackground != null)
        rlBackground.background = customBackground

    if (customNameTextColor != null)
        tvName.setTextColor(customNameTextColor)

    // The campaign label copies the tab layout's text colors only when both the layout and its
    // colors exist; otherwise it keeps its own colors.
    tvCampaign?.let {
        tabLayout?.let { tabLayout ->
            tabLayout.tabTextColors?.let { tabTextColors ->
                it.setTextColor(tabTextColors)
            }
        }

        it.text = format.findFormatByCampaign()?.name
    }

    if (customIconBackground != null)
        ivIcon.background = customIconBackground

    // A non-zero icon resource wins over the short name, and the short name wins over the
    // fallback. The custom tint is applied only together with a resource icon.
    if (iconId != 0) {
        ivIcon.setImageResource(iconId)

        if (customIconTint != null)
            ivIcon.imageTintList = customIconTint
    } else if (shortName != null) {
        tvName.text = shortName
    } else {
        if (format.isCustom) {
            ivIcon.setImageResource(R.drawable.ic_person_24dp)
        } else {
            // No icon shown: align the texts to the start instead of next to the icon
            ivIcon.visibility = View.GONE

            (tvCampaign?.layoutParams as? RelativeLayout.LayoutParams)?.run {
                removeRule(RelativeLayout.END_OF)
                removeRule(RelativeLayout.RIGHT_OF)
                addRule(RelativeLayout.ALIGN_START, android.R.id.text1)
            }

            (tvTitle.layoutParams as RelativeLayout.LayoutParams).run {
                removeRule(RelativeLayout.END_OF)
                removeRule(RelativeLayout.RIGHT_OF)

                // The title is centered horizontally only when there is no campaign label to align
                // with.
                tvCampaign ?: run {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }

                // Copying the end margin makes the title margins symmetric: for example, an end
                // margin of 16 px gives a start margin of 16 px.
                marginStart = marginEnd
            }
        }
    }

    // For example, campaign "Summer Sale 2" and title "Summer Sale" hide the label, because the
    // campaign name contains the title. The title is then centered vertically with no top margin.
    if (tvCampaign != null && (campaignName == null || displayedTitle == campaignName || campaignName.contains(displayedTitle))) {
        (tvTitle.layoutParams as RelativeLayout.LayoutParams).run {
            addRule(RelativeLayout.CENTER_VERTICAL)
            topMargin = 0
        }

        tvCampaign.visibility = View.GONE
    }

    tvTitle.text = displayedTitle

    callback(this, view)
}
