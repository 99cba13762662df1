/*
 * Dialog handler that ignores the dialog and calls remove on the captured item within the
 * recycler's scope.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface
import com.dorderio.app.model.BrandKitAsset
import kotlin.jvm.internal.Lambda

internal class RemoveItemClick(private val recycler: BrandKitElements<BrandKitAsset>, private val item: BrandKitAsset) : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        with(recycler) { item.remove() }
    }
}
