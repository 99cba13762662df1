/*
 * Exposes LayoutFormat.isPrintable as an object that can be passed wherever a format predicate is
 * expected.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.LayoutFormat

object FormatIsPrintable : (LayoutFormat) -> Boolean by LayoutFormat::isPrintable
