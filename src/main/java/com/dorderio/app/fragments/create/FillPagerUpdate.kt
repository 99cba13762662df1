/*
 * Refreshes the formats by calling updateFormats with true.
 */
package com.dorderio.app.fragments.create

fun Formats.fillPagerUpdate() = updateFormats(true)
