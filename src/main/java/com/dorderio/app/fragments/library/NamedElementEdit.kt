/*
 * Shows the soft keyboard for the holder's name field, and does nothing once the fragment has no
 * activity.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.showKeyboard
import kotlin.jvm.internal.Lambda

private class NamedElementEdit(private val recycler: BrandKitElements<*>, private val holder: BrandKitElements<*>.NamedElementViewHolder) : Lambda<Unit>(0), (() -> Unit) {
    override fun invoke() {
        recycler.activity?.showKeyboard(holder.etName)
    }
}
