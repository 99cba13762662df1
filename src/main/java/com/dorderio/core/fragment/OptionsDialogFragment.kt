/*
 * Shows a bottom-sheet list of options, each with an icon and a title. It switches between grid
 * and linear layouts for the list and its items, depending on whether spanCount is above 1. Views
 * looked up by id are kept in a map that is emptied when the view is destroyed. Each row is bound
 * by BaseViewHolder, which resolves the tint and title colour, then the icon source, then any
 * content padding on a shapeable icon view.
 */
package com.dorderio.core.fragment

import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getFragmentColor
import com.dorderio.core.base.getIconActiveColor
import com.dorderio.core.base.getIconInactiveColor
import com.dorderio.core.util.setImageTint
import com.google.android.material.imageview.ShapeableImageView
import com.dorderio.core.util.setTextColorInt
import com.dorderio.core.util.setTextRes

/**
 * A list fragment without a divider, placed in a bottom sheet, that shows options with an icon and a title.
 * The options are laid out as a grid when there is more than one column.
 */
abstract class OptionsDialogFragment<ITEM : RecyclerItem> : SkuLists<ITEM>() {

    /**
     * Views cached by id, filled lazily by findCachedView and emptied by clearViews.
     */
    private val views = mutableMapOf<Int, View>()

    override fun clearViews() {
        views.clear()
    }

    /**
     * A miss falls back to findViewById on the current view and caches only non-null results, so
     * an id not found (or no view yet) returns null and is looked up again next time.
     */
    override fun findCachedView(id: Int): View? = views[id] ?: view?.findViewById<View?>(id)?.also { views[id] = it }

    final override val type = Type.SHEET

    final override fun hasDivider() = false

    open fun getTextColorId() = 0

    open fun getIconPadding() = 0

    override val layoutRes get() = if (spanCount > 1) R.layout.dialog_options_grid else R.layout.dialog_options

    /**
     * A subclass layout from getItemLayout wins unless it is 0; otherwise the grid or linear item
     * layout is chosen by spanCount, as for layoutRes.
     */
    override fun getItemLayoutId(viewType: Int) = getItemLayout(viewType).takeIf { it != 0 }
        ?: if (spanCount > 1) R.layout.item_option_grid else R.layout.item_option

    final override fun initRecycler() {
        super<SkuLists>.initRecycler()
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        // Copied to a local so the null check can smart-cast; a text title takes precedence over
        // titleRes, and with neither the title view is hidden.
        val title = title
        if (title != null) {
            (findCachedView(R.id.tvTitle) as TextView?)?.text = title
        } else if (titleRes != 0) {
            (findCachedView(R.id.tvTitle) as TextView?)?.setText(titleRes)
        } else {
            findCachedView(R.id.tvTitle)?.visibility = View.GONE
        }
    }

    open fun hasShapeableIcons() = false

    /**
     * Return 0 for no tint; the attributes iconActive and iconInactive are resolved from the
     * theme, and any other value is treated as a fragment colour attribute.
     */
    open fun getIconTint(item: ITEM) = R.attr.iconActive

    override fun createViewHolder(viewType: Int, v: View): ViewHolder =
            BaseViewHolder(v)

    open inner class BaseViewHolder(v: View) : ViewHolder(v) {
        val iconView = v.findViewById<ImageView>(R.id.ivIcon)

        // Null when the layout's icon view is not a ShapeableImageView, which turns off every
        // content-padding step in bind.
        val ivIconShapeable by lazy {
            iconView as? ShapeableImageView
        }

        val titleView = v.findViewById<TextView>(R.id.tvTitle)

        // Background of the icon view from before it was replaced by an adaptive icon's background
        var savedBackground: Drawable? = null

        override fun bind(position: Int, item: ITEM) {
            val iconTint = getIconTint(item)

            @ColorInt
            val iconTintColor = when (iconTint) {
                0 -> 0
                R.attr.iconActive -> itemView.context.getIconActiveColor
                R.attr.iconInactive -> itemView.context.getIconInactiveColor
                else -> getFragmentColor(iconTint)
            }

            iconView.setImageTint(iconTintColor)

            // The title is recoloured only when a text colour id is set; even then an active or
            // inactive icon tint overrides it so the title matches the icon.
            if (getTextColorId() != 0) {
                if (iconTint == R.attr.iconActive)
                    titleView.setTextColorInt(itemView.context.getIconActiveColor)
                else if (iconTint == R.attr.iconInactive)
                    titleView.setTextColorInt(itemView.context.getIconInactiveColor)
                else
                    titleView.setTextColor(getColorRes(getTextColorId(), titleView.context))
            }

            // Puts back the background saved when an earlier bind replaced it with an adaptive
            // icon's background, since this holder may be reused.
            savedBackground?.let { iconView.background = it }

            // Padding is applied only to shapeable icons on API 26+, and only when the item
            // is the list entry at this position; null leaves the padding untouched.
            var iconPadding = if (hasShapeableIcons() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ivIconShapeable != null) {
                if (item == items.getOrNull(position))
                    // getIconPadding is in dp and is converted to pixels here.
                    dpToPx(getIconPadding()).toInt()
                else null
            } else null

            (item.drawableRes.takeIf { it != null }?.let { iconView.setImageResource(it) }
                ?: item.icon?.let { icon ->
                var drawable: Drawable? = icon
                // An adaptive icon is split into its layers: its background becomes the view
                // background and only its foreground is set as the image, with a negative 18dp
                // content padding on shapeable views.
                if (hasShapeableIcons() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon is AdaptiveIconDrawable) {
                    if (ivIconShapeable != null)
                        iconPadding = -dpToPx(18).toInt()
                    savedBackground = iconView.background
                    iconView.background = icon.background
                    drawable = icon.foreground
                }

                iconView.setImageDrawable(drawable)
            })?.let {
                iconPadding?.let { padding ->
                    ivIconShapeable?.let { shapeableIcon ->
                        if (padding != shapeableIcon.contentPaddingTop) {
                            // Applied in a posted runnable and skipped when the top padding
                            // already equals the target, so an unchanged value causes no extra
                            // update.
                            shapeableIcon.post {
                                shapeableIcon.setContentPadding(padding, padding, padding, padding)
                            }
                        }
                    }
                }
            }

            // A title resource takes precedence over a text title.
            item.titleRes.takeIf { it != null }
                ?.let { titleView.setTextRes(it) }
                ?: item.title?.let { titleView.text = it }
        }
    }

    /**
     * The cache is cleared after super so no views from the destroyed hierarchy are kept.
     */
    final override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }
}
