/*
 * Refreshes the formats by calling updateFormats with false.
 */
package com.dorderio.app.fragments.create

fun Formats.refreshFormatsUpdate() = updateFormats(false)
