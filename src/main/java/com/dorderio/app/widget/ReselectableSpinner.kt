/*
 * Spinner that reports a selection to its listener even when the chosen position is already
 * selected. Each setSelection overload notes beforehand whether the position is unchanged, lets
 * super select, and in that case calls onItemSelected itself.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

class ReselectableSpinner : AppCompatSpinner {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setSelection(position: Int, animate: Boolean) {
        // This is checked before super runs, because afterwards selectedItemPosition equals
        // position in either case.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (sameSelected)
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
    }

    override fun setSelection(position: Int) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected)
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
    }
}
