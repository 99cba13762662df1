/*
 * Function reference to BrandKitAsset.toPhoto, for mapping assets to photos.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.BrandKitAsset

val TO_PHOTO_REFERENCE = BrandKitAsset::toPhoto
