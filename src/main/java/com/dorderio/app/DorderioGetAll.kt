/*
 * Lets callers run the repository's getAll as a no-argument suspend function with an untyped
 * result.
 */
package com.dorderio.app

import com.dorderio.app.model.VersionedEndpointsRepository

class DorderioGetAll(private val receiver: VersionedEndpointsRepository) : suspend () -> Any? {
  override suspend fun invoke(): Any? = receiver.getAll()
}
