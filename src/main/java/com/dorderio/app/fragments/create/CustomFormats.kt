package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.getCustomFormats

/**
 * Passes true to getCustomFormats.
 */
private fun CustomFormats() = getCustomFormats(true)
