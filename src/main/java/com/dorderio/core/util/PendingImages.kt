package com.dorderio.core.util

import com.dorderio.app.model.Project

/**
 * Whether the image at [url] is one the server is still rendering: a ping for it is pending
 * (Project.pendingPings), so what loads now may be a stale placeholder.
 */
fun isPendingImage(url: String?): Boolean = url != null && Project.pendingPings[url] == true
