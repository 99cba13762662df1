/*
 * A menu tap on a section first ends any name edit in progress; only a section that is not being
 * edited opens the recycler's item menu.
 */
package com.dorderio.app.fragments.library

import kotlin.jvm.internal.Lambda

internal class SectionItemMenu(private val holder: BrandKitElements<*>.SectionViewHolder, private val recycler: BrandKitElements<*>) : Lambda<Unit>(1), (Int) -> Unit {
    override fun invoke(id: Int) {
        if (holder.isEditing) {
            holder.setEditing(false)
        } else {
            recycler.showItemMenu(id, holder.itemView)
        }
    }
}
