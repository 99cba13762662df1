package com.dorderio.app.model

/**
 * Whether the standard sizes refresh succeeded (the flag FormatsRepository awaits).
 */
suspend fun FormatsRepository.fetchSizesSuccess(): Any? =
  sizeRepository.fetchStandardSizes().success
