package com.dorderio.core.util

import com.dorderio.app.utilities.PingStatusCache

/**
 * Whether the image at [url] is still being made on the server: the last ping of it answered with
 * another status than 200 (the link exists but its content is not ready yet).
 */
fun isPendingImage(url: String?): Boolean =
    url != null && PingStatusCache.responseCodes[url].let { it != null && it != 200 }
