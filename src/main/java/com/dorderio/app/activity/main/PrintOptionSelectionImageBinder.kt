/*
 * Configures Picasso image requests for print option rows, so images scale inside their view and
 * fall back to a tinted placeholder.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Size
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.core.base.getBackgroundDarkColor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.withBrokenImageFallback
import com.squareup.picasso.RequestCreator

internal class PrintOptionSelectionImageBinder(
    private val activity: OrderPrintActivity
) : (Recycler<OrderPrintActivity.PrintOptionSelection.Row>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<OrderPrintActivity.PrintOptionSelection.Row>, creator: RequestCreator) {
        // fit() sizes the image to the target view and centerInside() scales it without cropping.
        // A broken image shows a 100x100 placeholder drawn in the activity's dark background
        // color.
        creator
            .fit()
            .centerInside()
            .withBrokenImageFallback(
                placeholderDrawable(
                    recycler.activity,
                    Size(100, 100),
                    activity.getBackgroundDarkColor()
                ),
                tintBrokenImageFallback = true
            )
    }
}
