/*
 * Configures an alert builder: it passes the remove string with a handler that removes this item
 * through the recycler, and the system cancel string with the do-nothing handler.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.stripe.android.R
import org.jetbrains.anko.AlertBuilder
import kotlin.jvm.internal.Lambda
import com.dorderio.app.utilities.CancelClick

private class ItemOptionsDialog(private val recycler: BrandKitElements<BrandKitAsset>, private val item: BrandKitAsset) : Lambda<Unit>(1), (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.d(R.string.remove, RemoveItemClick(recycler, item))
        alert.b(android.R.string.cancel, CancelClick)
    }
}
