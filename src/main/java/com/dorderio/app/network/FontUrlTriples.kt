package com.dorderio.app.network

import com.dorderio.app.model.FontFamily

/**
 * A generator of [Triple]s that associate each font with each of its URLs.
 */
internal object FontUrlTriples : (FontFamily) -> List<Triple<FontFamily, String, String>> {
    /**
     * Each URL map entry yields one triple of (font, key, value), and a font with no URLs yields
     * an empty list.
     */
    override fun invoke(font: FontFamily): List<Triple<FontFamily, String, String>> =
        font.urls.map {
            Triple(font, it.key, it.value)
        }
}
