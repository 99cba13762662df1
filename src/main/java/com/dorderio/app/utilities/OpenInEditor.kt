package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository

/**
 * Opens a picked image in the editor as a new design ([createDesignFromImage]) from [url] at
 * [size]; without them the image's own best versions are used. Nothing happens without an [item].
 */
suspend fun Fragment.openInEditor(
    designRepository: DesignRepository,
    sizeRepository: SizeRepository,
    item: Licenseable?,
    url: String?,
    size: Size?,
    backRemoverFlow: Boolean
) {
    if (item == null)
        return
    when {
        url != null && size != null -> createDesignFromImage(designRepository, sizeRepository, item, backRemoverFlow, url = url, size = size)
        url != null -> createDesignFromImage(designRepository, sizeRepository, item, backRemoverFlow, url = url)
        else -> createDesignFromImage(designRepository, sizeRepository, item, backRemoverFlow)
    }
}
