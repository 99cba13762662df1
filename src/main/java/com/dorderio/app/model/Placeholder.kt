package com.dorderio.app.model

/**
 * One placeholder of a template automation and what the user filled into it: [value] (text, a
 * colour or a media URL or JSON), with the [previewUrl]/[thumbUrl] shown for media.
 */
class Placeholder(val config: PlaceholderConfig) {
    var value: String? = null
    var previewUrl: String? = null
    var thumbUrl: String? = null
    /** Set once the value has been checked against the config (length, required). */
    var validated: Boolean = false
    /** An image's URL as the server fitted it for the automation, and its path under "/mobile/". */
    var resizedUrl: String? = null
    var mobilePath: String? = null
    var isResizing: Boolean = false
    /** An image placeholder with a value, which the submit has the server fit first. */
    val pendingResize get() = config.assetType == TemplateAssetType.IMAGE && value != null

    override fun equals(other: Any?) = other is Placeholder && other.config.key == config.key

    override fun hashCode() = config.key.hashCode()
}
