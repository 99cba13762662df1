package com.dorderio.app.model

/**
 * Returns the raw standard sizes payload without parsing it.
 */
suspend fun FormatsRepository.fetchSizesSuccess(): Any? =
  sizeRepository.fetchStandardSizes().data
