package com.dorderio.app.fragments.create

import com.dorderio.app.model.LayoutFormat

/**
 * Delegates the function call to LayoutFormat.isPixels (digital formats are measured in pixels),
 * so this object can be passed wherever a format predicate is expected.
 */
object FormatIsDigital : (LayoutFormat) -> Boolean by LayoutFormat::isPixels
