package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Size
import kotlin.math.abs

/** Sides closer than this (in the format's unit) count as equal, so rounding in stored sizes does not matter. */
private const val SIDE_TOLERANCE = 0.01f

/**
 * The known (not custom) layout formats of [size] in [unit] (e.g. 210 x 297 "mm"), in the order the
 * formats repository lists them; none when no format has that size.
 */
fun matchingLayoutFormats(size: Size, unit: String): List<LayoutFormat> =
    Dorderio.formatsRepository.getFormats().filter { format ->
        !format.isCustom && format.unit.equals(unit, ignoreCase = true) &&
            abs(format.width - size.width) < SIDE_TOLERANCE && abs(format.height - size.height) < SIDE_TOLERANCE
    }
