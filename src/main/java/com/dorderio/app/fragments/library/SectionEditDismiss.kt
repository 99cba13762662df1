/*
 * Leaves section editing: it hides the keyboard for the holder's name field, then switches the
 * holder out of editing mode.
 */
package com.dorderio.app.fragments.library

import com.dorderio.core.base.hideKeyboardFromFragment
import kotlin.jvm.internal.Lambda

private class SectionEditDismiss(private val recycler: BrandKitElements<*>, private val holder: BrandKitElements<*>.SectionViewHolder) : Lambda<Unit>(0), (() -> Unit) {
    override fun invoke() {
        recycler.hideKeyboardFromFragment(holder.etName)
        holder.setEditing(false)
    }
}
