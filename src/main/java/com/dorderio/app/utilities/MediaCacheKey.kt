package com.dorderio.app.utilities

import com.dorderio.app.model.Media

/** A file name for a local copy of the media's image: the hash of its address and its extension (e.g. "-1234567.jpg"). */
fun Media.cacheKey(): String = "${hashCode()}.${getFileExtension()}"
