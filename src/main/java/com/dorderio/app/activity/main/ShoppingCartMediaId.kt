/*
 * Maps a media item to its mediaId, which serves as its identity.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media

object ShoppingCartMediaId : (Media) -> Any? {
    override fun invoke(media: Media) =
        media.mediaId
}
