/*
 * Suspends while the shared formats repository fetches formats, returning its result.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

suspend fun changeCompanyFormats() = Dorderio.formatsRepository.fetchFormats()
