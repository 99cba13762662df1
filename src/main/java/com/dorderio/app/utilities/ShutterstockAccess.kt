package com.dorderio.app.utilities

/**
 * Shutterstock search is offered (the app setting and the current company allow it); the name
 * pickers use inside their own isShutterstockEnabled override.
 */
fun isShutterstockSupported(): Boolean = isShutterstockEnabled

/**
 * How many million Shutterstock images the library holds: launch data "shutterstock".
 * "million_images" (GUESS key). With [defaultIfZero] a missing count falls back to the paid
 * library's count the search options use ("million_images_included_in_paid", 200); without it a
 * missing count stays 0, so callers can leave the number out.
 */
fun getShutterstockCount(defaultIfZero: Boolean = true, authoritative: Boolean = false): Int {
    val shutterstock = com.dorderio.app.Dorderio.launchData?.optJSONObject("shutterstock")
    val count = shutterstock?.optInt("million_images", 0) ?: 0
    // [authoritative]: only the launch data's own figure counts, never the fallback.
    return if (count > 0 || !defaultIfZero || authoritative) count else shutterstock?.optInt("million_images_included_in_paid", 200) ?: 200
}
