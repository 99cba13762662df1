package com.dorderio.app.model

/**
 * Text styling state, copied through clone() instead of shared between holders.
 */
class TextSettings(
    var fontSettings: FontSelection,
    var fontSize: Float
) : Cloneable {
    var bold: Boolean = false
    var italic: Boolean = false
    var underline: Boolean = false
    var letterSpacing: Float = 0f
    var wordSpacing: Float = 0f
    var lineHeight: Float = 0f
    var paragraphSpacing: Float = 0f
    var shadowRadius: Float = 0f
    var uppercase: Boolean = false
    var alignment: Alignment = Alignment.left

    /** Each line of the text starts with a bullet (the element's "bullet_points"). */
    var bullets: Boolean = false

    /** The extra space between lines (px): the text's line spacing ([lineHeight]). */
    val lineSpacing: Float get() = lineHeight

    /** The text's indent from its sides (dp): its "margin" spacing, kept in [shadowRadius]. */
    val indent: Float get() = shadowRadius

    // The font selection is copied so the clone does not share it
    public override fun clone() = TextSettings(
        FontSelection(fontSettings.font.clone(), fontSettings.variant, fontSettings.style, false),
        fontSize
    ).also {
        // Every mutable property must be copied here. A property added to the class but left out
        // of this block will silently reset to its default in clones.
        it.bold = bold
        it.italic = italic
        it.underline = underline
        it.letterSpacing = letterSpacing
        it.wordSpacing = wordSpacing
        it.paragraphSpacing = paragraphSpacing
        it.shadowRadius = shadowRadius
        it.lineHeight = lineHeight
        it.alignment = alignment
        it.uppercase = uppercase
        it.bullets = bullets
    }

    enum class Alignment(val value: String
    ) {
        /**
         * Shares the "start" value with left, so converting back from a value cannot tell unknown
         * and left apart.
         */
        unknown("start"),
        left("start"),
        right("end"),
        center("middle"),
        justifiedLeft("justify_start"),
        justifiedRight("justify_end"),
        justifiedCenter("justify_middle"),
        justifiedFull("justify_all")
    }
}
