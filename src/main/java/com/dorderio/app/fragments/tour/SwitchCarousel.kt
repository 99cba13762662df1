/*
 * Every ten seconds it moves to the next page, going back to page 0 when nextPage() returns false;
 * it loops until cancelled.
 */
package com.dorderio.app.fragments.tour

import kotlinx.coroutines.delay

internal suspend fun BannerCarousel.switchCarousel() {
  while (true) {
    delay(10_000)
    if (!nextPage())
      selectPage(0)
  }
}
