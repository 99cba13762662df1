/*
 * Image-request setting that resizes the image to its target's bounds and centers it inside
 * without cropping; the recycler argument is unused.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

internal object BrandKitElementsWithPlaceholdersLogosOrIconsViewHolderSetValueFit : (Recycler<BrandKitAsset>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<BrandKitAsset>, creator: RequestCreator) {
        creator.fit().centerInside()
    }
}
