/*
 * Fetches the root industry options from the repository and discards the result.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Dorderio

private suspend fun preloadIndustries() {
  Dorderio.repository.getRootIndustryOptions()
}
