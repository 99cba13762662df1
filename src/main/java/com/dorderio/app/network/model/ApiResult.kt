package com.dorderio.app.network.model

/**
 * The outcome of a repository refresh: whether it worked, and whether it brought anything new
 * ([changed]).
 */
data class ApiResult(
    val success: Boolean,
    val changed: Boolean = false
) {
    /**
     * More pages remain to be fetched after this one. The refreshes that answer with this class read
     * everything in one call, so it stays false unless a paged refresh sets it.
     */
    var hasMore: Boolean = false

    /** For the expenses refresh (ExpensesRepository): the owned templates changed. */
    val ownedTemplatesChanged: Boolean get() = changed
}
