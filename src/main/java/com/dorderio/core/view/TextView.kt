/*
 * Subclasses the AppCompat text view to apply the shared default font and text tint at
 * construction. It also replaces text colors that match the custom color and adjusts how selection
 * works. applyFont reads the AppCompatTextView fontFamily attribute and keeps a font family given
 * in XML, unless alwaysApplyDefaultFontFirst returns true; the default font is then applied first
 * and the attribute no longer blocks it. A new touch clears an existing selection, and negative
 * selection bounds become a full selection.
 */
package com.dorderio.core.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import com.dorderio.core.util.withAlpha
import com.dorderio.core.R
import com.dorderio.core.base.getCustomColorAdjusted
import com.dorderio.core.util.ViewStyler
import com.dorderio.core.util.colorsMatch
import com.dorderio.core.util.tintTextView

open class TextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        applyFont(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        applyFont(context, attrs, defStyleAttr)
    }

    /**
     * Subclasses can return true to apply the default font even when a font family is set in XML.
     */
    open val alwaysApplyDefaultFontFirst get() = false

    /**
     * Applies the default font unless the attributes specify a font family, then tints the text.
     */
    @SuppressLint("PrivateResource", "CustomViewStyleable")
    fun applyFont(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
    ) {
        // Without attributes, as from the one-argument constructor, or in the layout editor, there
        // is no font family to check.
        if (attrs == null || isInEditMode) {
            ViewStyler.applyDefaultFont(this)
        } else {
            if (alwaysApplyDefaultFontFirst)
                ViewStyler.applyDefaultFont(this)
            val a = context.obtainStyledAttributes(
                attrs,
                R.styleable.AppCompatTextView, defStyleAttr, 0
            )

            if (!a.hasValue(R.styleable.AppCompatTextView_fontFamily) && !alwaysApplyDefaultFontFirst)
                ViewStyler.applyDefaultFont(this)

            // The typed array must be recycled after it has been read.
            a.recycle()
        }

        tintTextView(context)
    }


    final override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Resetting the text clears an existing selection when a new touch starts
        if (selectionStart != selectionEnd && event.actionMasked == MotionEvent.ACTION_DOWN) {
            val text = text
            // Clearing and then restoring the same text drops the selection before the down event
            // reaches the superclass.
            setText(null)
            setText(text)
        }

        return super.dispatchTouchEvent(event)
    }

    // A negative selection bound selects the whole text instead
    final override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // The Spannable check guards the cast, since Selection can act only on spannable text.
        if ((selStart < 0 || selEnd < 0) && text is Spannable)
            Selection.setSelection(text as Spannable, 0, text.length)
        else
            super.onSelectionChanged(selStart, selEnd)
    }


    override fun setTextColor(color: Int) {
        if (!isInEditMode) {
            var applied = false

            // A color matching the custom color is replaced by the adjusted one, keeping the requested alpha
            context?.getCustomColorAdjusted()?.let { adjusted ->
                if (colorsMatch(adjusted, color)) {
                    // For an opaque request such as 0xFF336699, the masked shift gives 255, so the
                    // adjusted color is applied fully opaque.
                    super.setTextColor(adjusted.withAlpha((color shr 24) and 0xff))
                    applied = true
                }
            }

            if (!applied)
                super.setTextColor(color)
        }
    }
}
