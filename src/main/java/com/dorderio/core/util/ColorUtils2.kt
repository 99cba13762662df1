package com.dorderio.core.util

import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.fragment.app.Fragment

/**
 * Colour, padding and argument helpers reached through one object (Java callers and callers that
 * import it under another name); each member is the top-level helper of the same name.
 */
object ColorUtils2 {
    /** [color] with its alpha replaced by [alpha] (0-255). */
    @JvmStatic
    fun withAlpha(@ColorInt color: Int, alpha: Int): Int = color.withAlpha(alpha)

    /** [fragment] with these arguments added. */
    @JvmStatic
    fun <T : Fragment> withArgs(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArgs(*pairs)

    @JvmStatic
    fun <T : Fragment> setArgs(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArgs(*pairs)

    /** The list's item spacing (the top-level setSpacing). */
    @JvmStatic
    fun setSpacing(@Px spacing: Int, recyclerView: androidx.recyclerview.widget.RecyclerView?) = setItemSpacing(spacing, recyclerView)

    @JvmStatic
    fun setPaddingLeft(@Px left: Int, view: View) = view.setPaddingLeft(left)

    @JvmStatic
    fun setPaddingTop(@Px top: Int, view: View) = view.setPaddingTop(top)

    @JvmStatic
    fun setPaddingRight(@Px right: Int, view: View) = view.setPaddingRight(right)

    @JvmStatic
    fun setPaddingBottom(@Px bottom: Int, view: View) = view.setPaddingBottom(bottom)

    @JvmStatic
    fun setPaddingHorizontal(@Px horizontal: Int, view: View) = view.setPaddingHorizontal(horizontal)

    /**
     * Horizontal padding for a check box shown as a menu action (the same 8 dp the export screen
     * sets with setPaddingHorizontal on its select-all box).
     */
    @JvmStatic
    fun setCheckBoxPadding(@Px horizontalPadding: Int, checkBox: View) = checkBox.setPaddingHorizontal(horizontalPadding)

    @JvmStatic
    fun setFixedSpacing(@Px spacing: Int, recyclerView: androidx.recyclerview.widget.FixedRecyclerView) =
        com.dorderio.core.util.setFixedSpacing(spacing, recyclerView)

    /** Gives [view] the height [height] (px). */
    @JvmStatic
    fun matchHeight(@Px height: Int, view: View) {
        val params = view.layoutParams ?: return
        if (params.height != height) {
            params.height = height
            view.layoutParams = params
        }
    }
}

/** Adds these arguments to the fragment (see withArgs). */
fun <T : Fragment> T.setArgs(vararg pairs: Pair<String, Any?>): T = withArgs(*pairs)
