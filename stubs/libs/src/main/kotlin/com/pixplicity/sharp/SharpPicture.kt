// Stands in for Sharp's parse result (com.pixplicity.sharp.SharpPicture): the drawn picture and a
// drawable showing it.
package com.pixplicity.sharp

import android.graphics.Picture
import android.graphics.RectF

class SharpPicture internal constructor(
    val picture: Picture,
    /** The SVG's own area (its width and height), in picture units. */
    val bounds: RectF
) {
    val drawable: SharpDrawable by lazy { SharpDrawable(picture) }
}
