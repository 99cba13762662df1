/*
 * Applies the day/night mode setting to the app through setDayNightMode, with true as its second
 * argument.
 */
package com.dorderio.app

import com.dorderio.core.util.setDayNightMode

suspend fun Dorderio.initDayNightMode() {
  setDayNightMode(this, true)
}
