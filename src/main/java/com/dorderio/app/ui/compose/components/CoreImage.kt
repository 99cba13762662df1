/*
 * Shows a core ImageView inside Compose through AndroidView. The view is set up once, in the
 * factory, with its background, scale type, drawable and optional tint taken from ImageParams.
 * There is no update callback, so a new iconId or params takes effect only when key discards the
 * view and the factory builds a new one.
 */
package com.dorderio.app.ui.compose.components

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.setImageTint
import com.dorderio.core.view.ImageView

@Composable
fun CoreImage(
    modifier: Modifier = Modifier,
    @DrawableRes iconId: Int,
    params: ImageParams = ImageParams()
) {
    // Recreate the view whenever the icon or params change
    key(iconId, params) {
        AndroidView(
            factory = { context ->
                ImageView(context).apply {
                    Logger2.setBackground(
                        this,
                        params.backgroundColor
                    )
                    scaleType = params.scaleType
                    setImageResource(iconId)
                    // With a null tint the drawable keeps its own colors.
                    params.tint?.let { setImageTint(it) }
                }
            },
            modifier = modifier
        )
    }
}
