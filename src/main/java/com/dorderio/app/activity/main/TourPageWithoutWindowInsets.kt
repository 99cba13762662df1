package com.dorderio.app.activity.main

/**
 * Marks a tour page that lays itself out under the system bars: TourPage applies no window insets
 * to such a page (its usesWindowInsets is false).
 */
interface TourPageWithoutWindowInsets
