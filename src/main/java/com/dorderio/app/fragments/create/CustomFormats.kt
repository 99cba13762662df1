package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.fetchCustomFormats

/**
 * Passes true to fetchCustomFormats.
 */
private fun CustomFormats() = fetchCustomFormats(true)
