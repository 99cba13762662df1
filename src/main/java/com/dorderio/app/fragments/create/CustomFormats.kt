package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.getCustomFormats

/**
 * Passes true to getCustomFormats.
 */
internal fun CustomFormats() = getCustomFormats(true)
