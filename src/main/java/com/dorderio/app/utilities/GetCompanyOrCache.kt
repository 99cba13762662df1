package com.dorderio.app.utilities

/**
 * Fetches with cache set to false.
 */
suspend fun getCompanyOrCache(id: Long): Company? = getCompanyById(id, onlyInMemory = false)
