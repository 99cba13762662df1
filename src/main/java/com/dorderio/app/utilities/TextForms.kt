package com.dorderio.app.utilities

/** The YouTube video id of this link, null when it is no YouTube video link (see youTubeVideoId). */
fun String.takeYoutubeVideoId(): String? = youTubeVideoId
