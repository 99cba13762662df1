package com.dorderio.app.model

/**
 * The sizes a custom format may have in one unit ([unit] is the key of the server's "limits"
 * entry, e.g. "px", "mm", "in").
 */
data class PaperSizeSpec(
    val unit: String,
    val minWidth: Double,
    val maxWidth: Double,
    val minHeight: Double,
    val maxHeight: Double
)
