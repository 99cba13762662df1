/*
 * Scans SVG text for colours in three syntaxes (CSS rule blocks, single-quoted style attributes
 * and single-quoted element attributes) and stores the result on the sticker. A local helper
 * appends to lists and a counter that all three passes share, so the order of the passes decides
 * the fill indices. If every entry ends up with index 0, the sticker gets one fill and stroke
 * colour. Otherwise it keeps the indexed fill list plus the most frequent fill and stroke colours.
 * The optional modify callback runs last, and its result is returned, or false without a callback.
 */
package com.dorderio.app.activity.main

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import com.dorderio.core.util.NamedColors
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.parseDouble
import java.util.Locale
import java.util.regex.Matcher
import kotlin.math.roundToInt

internal suspend fun DrawableSticker.applySvgStickerAttributes(
    ac: AsyncContext<StickerViewEditorActivity>,
    a: StickerViewEditorActivity,
    svg: String,
    modify: (suspend (sticker: DrawableSticker, ac: AsyncContext<StickerViewEditorActivity>) -> Boolean)?
): Boolean {
    // Each matched element appends exactly one entry, whether or not it has a fill.
    val vectorFills = ArrayList<DrawableSticker.VectorFill>()
    val strokeColors = ArrayList<String>()
    // Stays Float.MAX_VALUE until a stroked element is seen, then holds the smallest stroke width
    // over all passes.
    var minStrokeWidth = Float.MAX_VALUE
    // Counts matched elements across all passes and is the index given to elements without a fill
    // attribute.
    var index = 0

    fun collectVectorFills(
        matcher: Matcher,
        prefix: String,
        suffix: String,
        generalAttrPrefix: Char,
        attrValueSeparator: Char,
        colorPrefix: Char? = null,
        colorSuffix: Char? = null
    ) {
        val colorPrefixStr = colorPrefix?.toString().orEmpty()
        val colorSuffixStr = colorSuffix?.toString().orEmpty()

        while (matcher.find()) {
            val matched = matcher.group()

            // The leading separator lets the first attribute be found with the same ";name:"
            // search as the rest, and the appended suffix ends the last value. For example,
            // "style='fill:red;stroke:blue'" becomes ";fill:red;stroke:blue;".
            val attributes = "$generalAttrPrefix" + matched
                .substringAfter(prefix, matched)
                .substringBefore(suffix)
                .substringBeforeLast(suffix.last()) + colorSuffixStr

            // The first entry of SVG_FILL_ATTRIBUTES found in the element wins; when none is
            // found the name "color" is searched for.
            val attribute = StickerViewEditorActivity.SVG_FILL_ATTRIBUTES.find {
                attributes.contains("$generalAttrPrefix$it$attrValueSeparator") ||
                        attributes.contains("$prefix$it$attrValueSeparator")
            } ?: "color"
            val opacityName = when (attribute) {
                "fill" -> "fill-opacity"
                "stop-color" -> "stop-opacity"
                "flood-color" -> "flood-opacity"
                else -> "opacity"
            }

            // This is false when the "color" fallback is absent, which makes opacity null and
            // marks the element as unfilled.
            val hasFill = attributes.contains("$generalAttrPrefix$attribute$attrValueSeparator")
            val hasStroke = attributes.contains("${generalAttrPrefix}stroke$attrValueSeparator")

            // If the attribute is missing, the whole attribute text up to the first colour suffix
            // is used, and unless that parses, the colour becomes black.
            val colorValue = attributes.substringAfter(
                "$generalAttrPrefix$attribute$attrValueSeparator$colorPrefixStr",
                attributes
            ).substringBefore(colorSuffixStr)

            // Named colours first, then parsed values, black as fallback
            val color = NamedColors.BY_NAME[colorValue.lowercase(Locale.US)]
                ?: parseColorOrNull(3, colorValue)
                ?: Color.BLACK

            val colorHex = formatColorHex(color)

            // Opacity is null without a fill, and 1 when parseDouble yields null.
            val opacity = if (!hasFill) null else attributes.substringAfter(
                "$generalAttrPrefix$opacityName$attrValueSeparator$colorPrefixStr",
                ""
            ).substringBefore(colorSuffixStr).parseDouble()?.toFloat() ?: 1f

            val strokeColorValue = attributes.substringAfter(
                "${generalAttrPrefix}stroke$attrValueSeparator$colorPrefixStr",
                attributes
            ).substringBefore(colorSuffixStr)

            val strokeColor = NamedColors.BY_NAME[strokeColorValue.lowercase(Locale.US)]
                ?: parseColorOrNull(3, strokeColorValue)
                ?: Color.BLACK

            val strokeColorHex = formatColorHex(strokeColor)

            val strokeOpacity = if (!hasStroke) null else attributes.substringAfter(
                "${generalAttrPrefix}stroke-opacity$attrValueSeparator$colorPrefixStr",
                ""
            ).substringBefore(colorSuffixStr).parseDouble()?.toFloat() ?: 1f

            // This is null exactly when there is no stroke attribute, because strokeOpacity is
            // null only then.
            val strokeWidth =
                if (strokeOpacity == null) null else attributes.substringAfter(
                    "${generalAttrPrefix}stroke-width$attrValueSeparator$colorPrefixStr",
                    ""
                ).substringBefore(colorSuffixStr).parseDouble()?.toFloat() ?: 1f

            // Filled elements reuse the index of an earlier entry with the same hex, or take one
            // more than the highest index so far. For example, fills red, blue, red get 0, 1, 0,
            // while an unfilled first element takes 0 and pushes a following red to 1.
            val i =
                if (opacity == null)
                    index
                else
                    vectorFills.firstOrNull { it.color == colorHex }?.index ?:
                    ((vectorFills.map { it.index }.maxOrNull() ?: -1) + 1)

            vectorFills += DrawableSticker.VectorFill(i, colorHex, opacity, strokeOpacity)

            if (strokeWidth != null) {
                // Stroke colours are collected only for stroked elements, so this list can be
                // shorter than vectorFills.
                strokeColors += strokeColorHex

                if (strokeWidth < minStrokeWidth)
                    minStrokeWidth = strokeWidth
            }

            index++
        }
    }

    collectVectorFills(
        matcher = StickerViewEditorActivity.CSS_FILL_PATTERN.matcher(svg),
        prefix = "{", suffix = "}",
        generalAttrPrefix = ';', attrValueSeparator = ':',
        colorSuffix = ';'
    )

    collectVectorFills(
        matcher = StickerViewEditorActivity.STYLE_ATTRIBUTE_FILL_PATTERN.matcher(svg),
        prefix = "style='", suffix = "'",
        generalAttrPrefix = ';', attrValueSeparator = ':',
        colorSuffix = ';'
    )

    collectVectorFills(
        matcher = StickerViewEditorActivity.SVG_TAG_FILL_PATTERN.matcher(svg),
        prefix = "<", suffix = "/>",
        generalAttrPrefix = ' ', attrValueSeparator = '=',
        colorPrefix = '\'', colorSuffix = '\''
    )

    // This picks the highest index, not the highest opacity. A result of 0 means every entry has
    // index 0, and with no matches it is null, which leads to the multi-fill branch with
    // everything null.
    val vectorColorWithMostOpacity = vectorFills.maxByOrNull { it.index }

    if (vectorColorWithMostOpacity?.index == 0) { // Single-colour SVG
        val firstVectorElement = vectorFills.first()

        this.vectorFills = null

        // Opacity is folded into the alpha byte. For example, 0.5 gives round(127.5) = 128, so
        // "#80" precedes the RGB digits. toUInt().toLong() keeps the formatted value unsigned, and
        // a failed parse leaves the colour null.
        mainFillColor =
            if (firstVectorElement.originalOpacity == null)
                firstVectorElement.color
            else
                parseColorOrNull(6, firstVectorElement.color)?.let { color ->
                    "#%08X".format(
                        ColorUtils.setAlphaComponent(
                            color,
                            (firstVectorElement.originalOpacity * 255).roundToInt()
                        ).toUInt().toLong()
                    )
                }

        mainStrokeColor =
            if (firstVectorElement.originalStrokeOpacity == null)
                null
            else
                strokeColors.firstOrNull()

        // The width is the smallest among all stroked elements, not necessarily the first
        // element's.
        mainStrokeWidth =
            if (firstVectorElement.originalStrokeOpacity == null)
                null
            else
                minStrokeWidth
    } else { // Colorful, multiple fills
        // An empty list is stored as null.
        this.vectorFills = vectorFills.takeIf { it.isNotEmpty() }

        // This is the key counted most often among entries that have a fill attribute.
        mainFillColor =
            DrawableStickerGrouping(vectorFills.filter { it.originalOpacity != null })
                .eachCount().maxByOrNull { it.value }?.key

        mainStrokeColor =
            StringGrouping(strokeColors)
                .eachCount().maxByOrNull { it.value }?.key

        // A width is set only when some stroke colour was collected.
        mainStrokeWidth =
            if (mainStrokeColor == null)
                null
            else
                minStrokeWidth
    }

    // modify is called only when it is present.
    return modify != null && modify(this, ac)
}
