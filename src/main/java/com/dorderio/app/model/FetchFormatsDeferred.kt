/*
 * Runs requestFormats on the IO dispatcher, wrapped in withContextCatching.
 */
package com.dorderio.app.model

import com.dorderio.core.util.withContextCatching

suspend fun FormatsRepository.fetchFormatsDeferred(
  endpoint: String,
  env: String,
  guest: Boolean
): List<LayoutFormat>? = withContextCatching(dispatchers.io) {
  requestFormats(endpoint, env, guest)
}
