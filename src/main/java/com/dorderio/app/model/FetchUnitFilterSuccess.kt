/*
 * Refreshes the user without the requirements check, then always returns true.
 */
package com.dorderio.app.model

suspend fun FormatsRepository.fetchUnitFilterSuccess(): Boolean {
  userRepository.refreshUser(
    skipRequirementsCheck = true
  )
  return true
}
