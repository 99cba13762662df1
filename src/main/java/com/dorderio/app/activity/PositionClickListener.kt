package com.dorderio.app.activity

import android.view.View
import com.dorderio.core.base.recycler.RecyclerViewHolder

/**
 * Click listener of a view inside a list row: [onClick] gets the row's position at click time
 * (not at bind time). [positionKind] picks the position: [ADAPTER_POSITION], [LAYOUT_POSITION] or
 * [DATA_POSITION] (the item's index in the list). Clicks on a row that has no valid position are
 * ignored.
 */
class PositionClickListener(
    private val holder: RecyclerViewHolder<*>,
    private val onClick: ((Int) -> Unit)?,
    private val positionKind: Int
) : View.OnClickListener {

    companion object {
        const val ADAPTER_POSITION = 1
        const val LAYOUT_POSITION = 2
        const val DATA_POSITION = 3
    }

    override fun onClick(v: View) {
        val position = when (positionKind) {
            ADAPTER_POSITION -> holder.adapterPosition
            LAYOUT_POSITION -> holder.layoutPosition
            else -> holder.validPosition ?: -1
        }

        if (position > -1)
            onClick?.invoke(position)
    }
}
