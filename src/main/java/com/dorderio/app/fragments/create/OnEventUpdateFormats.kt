/*
 * On an event, updates the formats by calling updateFormats with false.
 */
package com.dorderio.app.fragments.create

fun Formats.onEventUpdateFormats() = updateFormats(false)
