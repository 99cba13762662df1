/*
 * Lists template asset kinds by string id, with SECTION the only one marked as a utility type.
 * fromId matches ids exactly and returns null when none matches.
 */
package com.dorderio.app.model

import com.dorderio.presentations.R

enum class TemplateAssetType(val id: String, val utilityType: Boolean = false) {
    TEXT("Text"),
    IMAGE("Image"),
    COLOR("Color"),
    LOGO("Logo"),
    ICON("Icon"),

    SECTION("Section", true);

    companion object {
        /**
         * ICON and SECTION have no subtitle entry.
         */
        val HARDCODED_SECTION_SUBTITLES =
            mapOf(
                Pair(TEXT, R.string.add_your_information),
                Pair(IMAGE, R.string.add_your_images),
                Pair(COLOR, R.string.add_your_colors),
                Pair(LOGO, R.string.add_your_logos)
            )

        fun fromId(id: String) = values().find { it.id == id }
    }
}
