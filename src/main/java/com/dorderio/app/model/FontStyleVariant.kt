package com.dorderio.app.model

/** One style of a font family ([FontFamily.findVariant]): the family with only that style's file. */
class FontStyleVariant(source: FontFamily, val style: String, url: String) : FontFamily(source.familyName) {
    init {
        id = source.id
        isLocal = source.isLocal
        urlsByVariant[style] = url
    }

    /** The style as read by people: "BoldItalic" -> "Bold Italic". */
    val displayName: String get() = style.replace(Regex("(?<=[a-z])(?=[A-Z0-9])"), " ")
}
