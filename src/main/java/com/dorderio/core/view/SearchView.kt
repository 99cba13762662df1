/*
 * Subclasses the AppCompat search view so every constructor restyles its inner query field once
 * the superclass has built it. applyStyle finds the field by its AppCompat id and stores it in
 * autoComplete. It then gives the field either a state-based underline tinted with the primary
 * foreground and inactive icon colors or the stock search background, and applies the shared font
 * and text tint. Any error while styling is logged rather than thrown, so the view still inflates
 * with its stock look.
 */
package com.dorderio.core.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.R
import com.dorderio.core.util.withAlpha
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getDrawable
import com.dorderio.core.base.getIconInactiveColor
import com.dorderio.core.base.getPrimaryForegroundColor
import com.dorderio.core.base.getThemeColor
import com.dorderio.core.util.ViewStyler
import com.dorderio.core.util.log
import com.dorderio.core.util.tintDrawable
import com.dorderio.core.util.tintTextView
import java.util.concurrent.CancellationException
import com.dorderio.core.R as CoreR

open class SearchView : androidx.appcompat.widget.SearchView {

    constructor(context: Context) : super(context) {
        applyStyle(context)
    }

    /**
     * Restyles the search text field: tinted underline backgrounds when the primary foreground color differs
     * from the theme's colorOnPrimary, the default font and text tint.
     */
    @SuppressLint("PrivateResource", "RestrictedApi")
    fun applyStyle(context: Context) {
        try {
            // The as? cast yields null if the id is missing or holds another view type; nothing is
            // then styled and autoComplete stays null.
            val autoComplete = findViewById<View>(R.id.search_src_text) as? SearchAutoComplete

            if (autoComplete != null) {
                this.autoComplete = autoComplete

                // Clears the container's background so only the background set below on the field
                // itself remains.
                val parentView = autoComplete.parent as View
                parentView.setBackgroundResource(0)

                var tinted = false

                if (!autoComplete.isInEditMode) {
                    // Null when the primary foreground equals the theme's colorOnPrimary (which
                    // defaults to the primaryForeground color); tinted then stays false and the
                    // stock background is used.
                    val iconActiveColor = context.getPrimaryForegroundColor()
                        .takeIf {
                            it != context.getThemeColor(
                                CoreR.attr.colorOnPrimary,
                                getColorRes(CoreR.color.primaryForeground, context)
                            )
                        }

                    if (iconActiveColor != null) {
                        tinted = true

                        val searchBgDrawable = StateListDrawable()

                        val activatedId = CoreR.drawable.abc_textfield_search_activated_mtrl_alpha

                        // StateListDrawable picks the first entry whose states all match, so order
                        // matters: focused or activated fields get the active tint, other enabled
                        // ones the inactive tint, and the empty state set added last catches
                        // disabled fields.
                        searchBgDrawable.addState(
                            intArrayOf(
                                android.R.attr.state_enabled,
                                android.R.attr.state_focused
                            ),
                            getDrawable(activatedId, context).tintDrawable(iconActiveColor)
                        )
                        searchBgDrawable.addState(
                            intArrayOf(
                                android.R.attr.state_enabled,
                                android.R.attr.state_activated
                            ),
                            getDrawable(activatedId, context).tintDrawable(iconActiveColor)
                        )

                        val defaultId = CoreR.drawable.abc_textfield_search_default_mtrl_alpha

                        searchBgDrawable.addState(
                            intArrayOf(android.R.attr.state_enabled),
                            getDrawable(defaultId, context).tintDrawable(context.getIconInactiveColor())
                        )
                        searchBgDrawable.addState(
                            IntArray(0),
                            getDrawable(defaultId, context).tintDrawable(context.getIconInactiveColor().withAlpha(31))
                        )

                        autoComplete.background = searchBgDrawable
                    }
                }

                // Also reached in edit mode, where the theme colors are never read.
                if (!tinted)
                    autoComplete.setBackgroundResource(R.drawable.abc_textfield_search_material)

                ViewStyler.applyDefaultFont(autoComplete)

                autoComplete.tintTextView(context, forceSinceTint = true)

                // Suggestions are offered after a single typed character.
                autoComplete.threshold = 1
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so it keeps propagating; any other error is only logged.
            if (t is CancellationException) throw t
            log(6, t)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyStyle(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        applyStyle(context)
    }
    
    /**
     * Kotlin runs this initializer before each secondary constructor body, so the value applyStyle
     * stores is not reset to null afterwards; it can be set only from inside this class.
     */
    var autoComplete: SearchAutoComplete? = null
        private set

}
