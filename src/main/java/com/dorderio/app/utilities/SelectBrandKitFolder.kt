package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.getBrandKitLookupMap
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.alertCompatSelector
import com.dorderio.core.util.showSafely
import com.dorderio.presentations.R

/**
 * Asks which folder of [brandKitContext]'s brand kit an upload goes to: its top level or one of the
 * folders loaded for it (only the video folders when [videos]); [onSelected] gets the folder's id,
 * 0 for the top level.
 */
fun Context.selectBrandKitFolder(videos: Boolean, brandKitContext: BrandKitContext, onSelected: (Long) -> Unit) {
    val folders = getBrandKitLookupMap(brandKitContext)[0L].orEmpty()
        .filter { !videos || BrandKitAssetType.parseType(it.assetType) == BrandKitAssetType.VIDEO }

    alertCompatSelector(null, listOf(getTextResource(R.string.brand_kit)) + folders.map { it.name }) { index ->
        onSelected(if (index == 0) 0L else folders[index - 1].id)
    }.showSafely()
}
