package com.dorderio.app.utilities

import com.dorderio.app.model.Size

/**
 * The video files the app makes (AppInfo.videoExtensions) as the video projects read them: the
 * extension of each output type by its MIME type (the first is the default output), the input
 * types used as they are, and the fixed sizes of output types that allow only some sizes.
 */
object VideoFormats {
    /** Output extension by MIME type, in AppInfo.videoExtensions' order (mp4 first). */
    val extensionForMimeType: Map<String, String> =
        AppInfo.videoExtensions.values.associateByTo(LinkedHashMap()) { AppInfo.mimeTypes[it] ?: "video/$it" }

    /**
     * Extensions of videos a project takes without converting them first (see MediaConverter): the
     * MP4 container; GIFs and other containers are converted to it.
     */
    val supportedExtensions: Set<String> = setOf("mp4")

    /**
     * Fixed output sizes by extension, smallest first. Neither MP4 nor GIF output has fixed sizes
     * (their size follows the parts, see VideoProject.getDefaultSizeForProject).
     */
    val presetSizes: Map<String, List<Size>> = emptyMap()
}
