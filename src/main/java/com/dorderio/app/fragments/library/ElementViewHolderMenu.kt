/*
 * Forwards a menu request and its id to the recycler, anchored at this holder's item view.
 */
package com.dorderio.app.fragments.library

import kotlin.jvm.internal.Lambda

internal class ElementViewHolderMenu(
    private val recycler: BrandKitElements<*>,
    private val holder: BrandKitElements<*>.ElementViewHolder
) : Lambda<Unit>(1), (Int) -> Unit {
    override fun invoke(id: Int) {
        recycler.showItemMenu(id, holder.itemView)
    }
}
