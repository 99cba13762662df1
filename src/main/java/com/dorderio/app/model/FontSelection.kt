package com.dorderio.app.model

/**
 * The font of a text: a family and one of its styles ("Regular", "BoldItalic" ...). [notFound]
 * tells that the design's family is not known and [font] stands in for it.
 */
class FontSelection(
    val font: FontFamily,
    val variant: String,
    val style: String = variant,
    val notFound: Boolean = false
) {
    /** Also tell the user when the design's font is not among the app's fonts */
    var notifyIfNotInResources = false

    constructor(font: FontFamily, style: String, notFound: Boolean, notifyIfNotInResources: Boolean = false) :
            this(font, style, style, notFound) {
        this.notifyIfNotInResources = notifyIfNotInResources
    }

    val fontFamily: FontFamily get() = font

    val family: FontFamily get() = font

    val fontStyle: String get() = style

    val fontName: String get() = "${font.familyName} $style"

    val italic: Boolean get() = FontFamily.isItalicStyleName(style)

    val isItalicFont: Boolean get() = italic

    val weight: Int get() = FontFamily.weightOfStyleName(style)
}

/** The font of a text, as the editors name it */
typealias FontSettings = FontSelection
