package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * The designs carry their own format keys: no format catalogue is loaded to match a design's size
 * against, so the schedule screen reads the design's stored format (GUESS).
 */
fun usesLegacyFormats(): Boolean = Dorderio.formatsRepository.getFlattenedFormats().isEmpty()
