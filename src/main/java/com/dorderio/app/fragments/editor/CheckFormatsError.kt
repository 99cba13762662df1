/*
 * Forwards the formats-loaded flag and order to checkFormats, returning its result.
 */
package com.dorderio.app.fragments.editor

internal suspend fun checkFormatsError(formatsLoaded: Boolean, order: PageOrder) = checkFormats(formatsLoaded, order)
