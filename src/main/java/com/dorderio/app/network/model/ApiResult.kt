package com.dorderio.app.network.model

/**
 * The outcome of a repository refresh: whether it worked, and whether it brought anything new
 * ([changed]).
 */
data class ApiResult(
    val success: Boolean,
    val changed: Boolean = false
)
