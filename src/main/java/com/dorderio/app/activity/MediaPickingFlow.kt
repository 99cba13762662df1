/*
 * Lists the ways media picking can be entered, each marked as video, audio or neither.
 */
package com.dorderio.app.activity

/**
 * Both flags default to false, and no constant sets both, so a flow with neither flag is treated
 * as image picking.
 */
enum class MediaPickingFlow(val isVideo: Boolean = false, val isAudio: Boolean = false) {
    LIBRARY_IMAGE,
    LIBRARY_BACKGROUND,
    LIBRARY_LOGO,
    LIBRARY_ICON,
    EDITOR_IMAGE,
    EDITOR_BACKGROUND,
    CONVERT_IMAGE,
    EDITOR_QR_LOGO,
    LIBRARY_VIDEO(
        isVideo = true
    ),
    VIDEO(
        isVideo = true
    ),
    EDITOR_VIDEO(
        isVideo = true
    ),
    AUDIO(
        isAudio = true
    ),
    EDITOR_AUDIO(
        isAudio = true
    ),
    /**
     * Despite their names, these constants carry no video flag, so they pick images.
     */
    LIBRARY_IMAGE_FOR_VIDEO,
    IMAGE_FOR_VIDEO,
    EDITOR_IMAGE_FOR_VIDEO,
    REMOVE_BACKGROUND,
    ADD_IMAGE,
    IMAGE_OPTIONS;
}
