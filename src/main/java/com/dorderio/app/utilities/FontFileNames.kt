package com.dorderio.app.utilities

/**
 * The family and the variant of an uploaded font file, read from its name as font files are
 * usually named ("Family-Style.ttf"): "OpenSans-BoldItalic.ttf" gives ("OpenSans", "700italic").
 * A name without a style part is the family's regular variant ("400"). The variant is the CSS
 * weight form [toFontWeightCss] gives.
 */
fun parseFontFileName(fileName: String): Pair<String, String> {
    val baseName = fileName.substringAfterLast('/').substringBeforeLast('.')
    val family = baseName.substringBeforeLast('-').trim()
    val style = if (baseName.contains('-')) baseName.substringAfterLast('-') else ""
    return Pair(family.ifEmpty { baseName }, style.toFontWeightCss(false))
}

/** [parseFontFileName] in the receiver form, for a font's name as documents name it ("OpenSans-Bold"). */
fun String.toFontFamilyAndVariant(): Pair<String, String> = parseFontFileName(this)

/** A font source's variant ("700italic", "bold italic" ...) as the style name a family keys its files by ("BoldItalic"). */
val String.fontVariantKey: String get() = toFontStyleName()

/**
 * A font variant ("regular", "700italic" ...) as the style name shown and used for files
 * ("Regular", "BoldItalic"); see toFontStyleName.
 */
fun formatVariant(variant: String): String = variant.toFontStyleName()

/** The variant in the font picker's form (the style name); [isNormalized] as toFontWeightCss, toFontStyleName normalizes either way. */
@Suppress("UNUSED_PARAMETER")
fun String.toFontVariant(isNormalized: Boolean): String = toFontStyleName()

/** Where a style name's words meet ("BoldItalic" -> "Bold Italic"): between a lower-case and an upper-case letter. */
val styleSeparatorRegex = Regex("(?<=\\p{Ll})(?=\\p{Lu})")
