/*
 * Turns raw SVG markup into an SvgData ready for a web view and, while doing so, fills the
 * caller's maps of fonts and rewritten image paths. prepareSvg works in a fixed order. It
 * normalizes the text and parses it, walks the XML once for fonts and images, adds image load
 * handlers, rewrites flipped elements as regex string edits, injects a stylesheet import, and can
 * optionally hide the root. FontReference equality ignores id, and the font bookkeeping depends on
 * that. The remaining functions gate the repeat limited offer and give unmatched custom formats
 * IDs before they are prepended to the category list.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.util.LongSparseArray
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.Size
import com.dorderio.app.model.SvgData
import com.dorderio.core.base.getDisplayMetrics2
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.parseDouble
import com.dorderio.core.util.parseInt
import java.io.File
import java.io.StringReader
import java.util.concurrent.CancellationException
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.xmlpull.v1.XmlPullParser

// Prepares an SVG for display by rewriting font families, image references and flipped elements; also holds the
// limited-offer helper and the routine that adds missing custom formats to categories.
fun prepareSvg(
    svgString: String,
    cssFile: File,
    cacheKey: Long,
    query: String?,
    version: Long?,
    trackImageLoading: Boolean,
    ____fontsByFamilyToPopulate: MutableMap<String, MutableSet<FontReference>>?,
    ____fontsByIdToPopulate: MutableMap<Long, MutableSet<FontReference>>?,
    ____replacedHrefsToPopulate: LongSparseArray<MutableMap<String, String>>?,
    isTablet: Boolean,
    hideUntilLoaded: Boolean
): SvgData {
    // Adds inner single quotes around quoted family names that contain a space, so `
    // font-family="Open Sans"` becomes ` font-family="'Open Sans'"`; the font pass strips them
    // again with removeSurrounding. Empty `xlink:href="null"` attributes are dropped before
    // parsing.
    val svg = (Pattern.compile(" font-family=['\"]([^ '\"]+ [^'\"]+)(['\"])").matcher(svgString)
        .replaceAll(" font-family=$2'$1'$2")
        .replace(" xlink:href=\"null\"", "")
        .let { it.parseSvg(null) })

    // The XML walk runs only when some output needs it: font maps, href rewrites or an image
    // count.
    if (____fontsByFamilyToPopulate != null || ____replacedHrefsToPopulate != null || trackImageLoading) {
        val currentWidth = svg.size?.currentWidth

        // The shared xmlPullParser is reset onto the parsed content, so the walk sees the
        // normalized markup.
        xmlPullParser.setInput(StringReader(svg.content))
        var eventType = xmlPullParser.eventType

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (____fontsByFamilyToPopulate != null && eventType == XmlPullParser.START_TAG &&
                (0 until xmlPullParser.attributeCount).any { xmlPullParser.getAttributeName(it) == "font-family" }
            ) {
                // Process fonts
                var family = ""
                var weight: String? = null
                var style: String? = null
                var parentId: String? = null

                for (i in 0 until xmlPullParser.attributeCount) {
                    // Stops scanning attributes once all four font attributes have been found.
                    if (family.isNotEmpty() && weight != null && style != null && parentId != null)
                        break

                    when (xmlPullParser.getAttributeName(i)) {
                        "font-family" -> family = xmlPullParser.getAttributeValue(i).removeSurrounding("'")
                        "font-weight" -> weight = xmlPullParser.getAttributeValue(i)
                        "font-style" -> style = xmlPullParser.getAttributeValue(i)
                        "custom-font-id" -> parentId = xmlPullParser.getAttributeValue(i)
                    }
                }

                // A numeric weight such as "700" is used directly; other text goes through
                // getFontWeight.
                val fontWeight = weight?.let { it.parseInt() ?: getFontWeight(it) }
                val italic = style != null && com.dorderio.app.utilities.italic(style)
                // A custom-font-id that is not a valid Long is logged and treated as absent.
                // CancellationException is rethrown so coroutine cancellation is not swallowed.
                val id = try {
                    parentId?.toLong()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    logThrowable(6, t)
                    null
                }
                val font = FontReference(id, family, fontWeight, italic)
                val set = ____fontsByFamilyToPopulate[family]

                if (set != null) {
                    // A font without an ID is not added when a matching one with an ID is already in the set
                    if (id != null ||
                        set.none { it.id != null && it.family == family && it.weight == fontWeight && it.isItalic == italic }) {
                        // Because equality ignores id, add fails for an existing variant. If the
                        // new font has an id, it then takes the place of the stored one. For
                        // example, (null, Open Sans, 400, false) is replaced by (5, Open Sans,
                        // 400, false).
                        if (!set.add(font) && id != null) {
                            // Make this font replace the matching one in that set
                            set.firstOrNull { it.family == family && it.weight == fontWeight && it.isItalic == italic }?.let { original ->
                                if (set.remove(original))
                                    set.add(font)
                            }
                        }
                    }
                } else {
                    ____fontsByFamilyToPopulate[family] = mutableSetOf(font)
                }

                // Only fonts with a parsed id are indexed by id, and one id can collect several
                // weight or style variants.
                if (id != null) {
                    val set = ____fontsByIdToPopulate?.get(id)

                    if (set != null)
                        set.add(font)
                    else if (____fontsByIdToPopulate != null)
                        ____fontsByIdToPopulate[id] = mutableSetOf(font)
                }
            } else if ((____replacedHrefsToPopulate != null || trackImageLoading) && eventType == XmlPullParser.START_TAG &&
                (0 until xmlPullParser.attributeCount).any { xmlPullParser.getAttributeName(it) == "xlink:href" }
            ) {
                // Process images
                if (trackImageLoading)
                    // Counts every start tag carrying xlink:href, whether or not its path gets
                    // rewritten.
                    svg.imageCount++

                ____replacedHrefsToPopulate?.run {
                    var xLinkHref: String = ""
                    var width: Double? = null

                    for (i in 0 until xmlPullParser.attributeCount) {
                        if (xLinkHref.isNotEmpty() && width != null)
                            break

                        when (xmlPullParser.getAttributeName(i)) {
                            "xlink:href" -> xLinkHref = xmlPullParser.getAttributeValue(i)
                            "width" -> width = xmlPullParser.getAttributeValue(i)?.parseDouble()
                        }
                    }

                    // Uses the element's own width attribute, falling back to the SVG's current
                    // width.
                    val px = width?.toInt() ?: currentWidth?.toInt()

                    // Picks a size profile from the pixel width with separate thresholds for
                    // tablets. A phone at 600 px gives /web/, a tablet at 600 gives /largeweb/, a
                    // phone at 200 gives /mobile/ and a tablet at 15 gives /thumb/. With no width,
                    // phones choose by screen density and tablets use "/".
                    val profile = when {
                        px == null -> if (!isTablet) {
                            val densityDpi = getDisplayMetrics2().densityDpi
                            when {
                                densityDpi >= 640 -> "/largeweb/"
                                densityDpi >= 480 -> "/web/"
                                densityDpi >= 320 -> "/tab/"
                                else -> "/mobile/"
                            }
                        } else "/"
                        px > (if (isTablet) 1200 else 1500) -> "/"
                        px > (if (isTablet) 500 else 800) -> "/largeweb/"
                        px > (if (isTablet) 290 else 500) -> "/web/"
                        px > (if (isTablet) 108 else 290) -> "/tab/"
                        px <= (if (isTablet) 20 else 108) -> "/thumb/"
                        else -> "/mobile/"
                    }

                    // Swaps in the profile sub-path, then collapses any doubled slashes this
                    // leaves.
                    fun String.validize() = normalizeImagePath(replaceImageSubPath(profile))

                    val valid = xLinkHref.validize()

                    // Only hrefs that actually change are recorded, as original-to-rewritten pairs
                    // under cacheKey; the SVG content itself is left unchanged here.
                    if (valid != xLinkHref) {
                        val map = get(cacheKey)?.apply {
                            this[xLinkHref] = valid
                        }

                        if (map == null) {
                            put(cacheKey, mutableMapOf(xLinkHref to valid))
                        }
                    }
                }
            }

            eventType = xmlPullParser.next()
        }
    }

    if (trackImageLoading) {
        // Make image load listeners report to the Android interface
        val svgHrefMatcher = xlinkHrefPattern.matcher(svg.content)

        // Every match is rewritten with the href text and quote taken from the first match's
        // groups. The replacement inserts onload and onerror handlers that call the Android
        // bridge.
        if (svgHrefMatcher.find()) {
            val hrefAttribute = svgHrefMatcher.group(1)!!
            val quoteCharacter = svgHrefMatcher.group(2)!!

            svg.content = svgHrefMatcher.replaceAll(
                "onload=$quoteCharacter" +
                        "requestAnimationFrame(function() { Android.onImageLoadSuccess() })" +
                        "$quoteCharacter onerror=$quoteCharacter" +
                        "Android.onImageLoadFail()" +
                        "$quoteCharacter $hrefAttribute$quoteCharacter"
            )
        }
    }

    // Give flipped elements an explicit transform
    val tagWithFlipMatcher = flipClassElementPattern.matcher(svg.content)

    if (tagWithFlipMatcher.find()) {
        val sb = StringBuffer()

        do {
            // Group 1 holds the flip classes, group 2 the quote character and group 3 the end of the tag
            val quote = tagWithFlipMatcher.group(2)!!
            val flip = tagWithFlipMatcher.group(1)!!.replace(" ", quote)
            val hFlipped = flip.contains("-flip-h")
            val vFlipped = flip.contains("-flip-v")
            // Inside do-while, continue jumps to the next find(). A skipped match is then copied
            // unchanged by the next appendReplacement or by appendTail.
            if (!vFlipped && !hFlipped) continue
            var wholeTag = tagWithFlipMatcher.group()

            // A lone element has two '<' characters, its opening and closing tags. More than that
            // means nested content, which this regex rewrite rejects.
            val numChildren = wholeTag.count { it == '<' }

            if (numChildren > 2) {
                logMessage("SVG for debugging: ${svg.content}")
                throw UnsupportedOperationException("Client rendering SVG regex parser does not support flipped elements with nested children")
            }

            val xMatch = xAttributePattern.matcher(wholeTag)
            val yMatch = yAttributePattern.matcher(wholeTag)
            val wMatch = widthAttributePattern.matcher(wholeTag)
            val hMatch = heightAttributePattern.matcher(wholeTag)

            // All four geometry attributes must be present and numeric, or the element is left as
            // it is.
            if (!xMatch.find() || !yMatch.find() || !wMatch.find() || !hMatch.find())
                continue

            val x = xMatch.group(1)?.parseFloatOrNull()
            val y = yMatch.group(1)?.parseFloatOrNull()
            val w = wMatch.group(1)?.parseFloatOrNull()
            val h = hMatch.group(1)?.parseFloatOrNull()

            if (x == null || y == null || w == null || h == null)
                continue

            // We need to translate the flipped element to the opposing side of the parent element, which we can assume
            // fills the rect defined by x and y as an origin (top left) and w and h for sizes
            val translateX = (w / 2 + x) * 2
            val translateY = (h / 2 + y) * 2

            val transform = when {
                hFlipped && vFlipped ->
                    "translate($translateX, $translateY) scale(-1, -1)"
                vFlipped ->
                    "translate(0, $translateY) scale(1, -1)"
                else ->
                    "translate($translateX, 0) scale(-1, 1)"
            }

            // Move the matched attribute to a parent group, so the new transform does not affect it
            val (g, gCloser) = clipPathAttributePattern.matcher(wholeTag).takeIf {
                it.find()
            }?.run {
                val c = group()
                wholeTag = replaceFirst("")

                "<g$c>" to "</g>"
            } ?: (null to null)

            val transformMatcher = transformAttributePattern.matcher(wholeTag)

            // An existing transform moves to the outer group, so it is applied after the flip. The
            // tag's own transform attribute is then replaced by the flip transform.
            if (transformMatcher.find()) {
                // Keep the existing transform on the parent group
                val existingTransform = transformMatcher.group()
                val transformQuote = transformMatcher.group(2)!!
                val opener = g?.replaceFirst(">", "$existingTransform>") ?: "<g$existingTransform>"

                // quoteReplacement stops '$' and '\' in the markup from being read as group
                // references by appendReplacement.
                tagWithFlipMatcher.appendReplacement(
                    sb,
                    Matcher.quoteReplacement(opener + transformMatcher.replaceFirst(" transform=$transformQuote$transform$transformQuote") +
                            (gCloser ?: "</g>"))
                )
            } else {
                // The transform is inserted just before the tag's closing part, captured in group
                // 3.
                val endIndex = wholeTag.length - tagWithFlipMatcher.group(3)!!.length

                tagWithFlipMatcher.appendReplacement(sb, Matcher.quoteReplacement(buildString {
                    append(g ?: "")
                    append(wholeTag.substring(0, endIndex))
                    append(" transform=$quote$transform$quote")
                    append(wholeTag.substring(endIndex))
                    append(gCloser ?: "")
                }))
            }
        } while (tagWithFlipMatcher.find())

        // appendTail copies everything after the last replaced match.
        svg.content = tagWithFlipMatcher.appendTail(sb).toString()
    }

    val svgTagMatcher = svgTagPattern.matcher(svg.content)
    // The content must contain an svg opening tag, because end() throws IllegalStateException when
    // find() failed.
    svgTagMatcher.find()

    // The import gains a query built from the hash of query plus version. For example, with no
    // query and version 3, "3" hashes to 51, giving "?51".
    svg.content = svg.content.substring(0, svgTagMatcher.end()) +
            "<style>@import url(${cssFile.name}${
                if (query == null && version == null) "" else "?${"${query ?: ""}${version ?: 0L}".hashCode()}"
            });" +
            "@page {margin: 0px 0px 0px 0px}" +
            "</style>" +
            svg.content.substring(svgTagMatcher.end())

    // Adds visibility="hidden" right after the last attribute's closing quote, so `<svg
    // width="10">` becomes `<svg width="10" visibility="hidden">`.
    if (hideUntilLoaded) {
        val hideMatcher = visibilityTargetPattern.matcher(svg.content)

        if (hideMatcher.find()) {
            val quote = hideMatcher.group(2)!!

            svg.content = svg.content.substring(0, hideMatcher.end()) +
                    " visibility=${quote}hidden$quote" +
                    svg.content.substring(hideMatcher.end())
        }
    }

    return svg
}

/**
 * Returns true only when the offer is permitted and show reports success. The permitted default is
 * evaluated after offer and productId, so it reflects the arguments actually passed.
 */
fun showLimitedOffer(
    context: Context,
    offer: LimitedOffer? = LimitedOffer.loadRepeatOffer(),
    reason: String = "Timed offer",
    requestCode: Int = 1122,
    productId: String? = null,
    permitted: Boolean = offer?.isAvailableFor(productId) == true,
    purchases: List<com.android.billingclient.api.Purchase>? = null
) = permitted && offer?.show(context, reason, requestCode, productId, purchases) == true

/** The repeat offer over this screen, when one is permitted (see showLimitedOffer(context)). */
fun Context?.showLimitedOffer(): Boolean = this != null && showLimitedOffer(this)

/**
 * Gives custom formats that are not yet in any category the id and campaign of the first size
 * match. It saves them only if something changed, then prepends a custom group.
 */
fun MutableList<FormatCategory>.addMissingCustomFormats() {
    val allFormats = ArrayList<LayoutFormat>().apply {
        for (category in this@addMissingCustomFormats)
            addAll(category.formats)
    }

    val customFormats = getCustomFormats(false)
    var didAddIds = false

    customFormats.forEach { customFormat ->
        if (allFormats.none { it.id == customFormat.id }) {
            val categories = getFormatsMatchingSize(
                Size(customFormat.width, customFormat.height),
                customFormat.unit ?: "px",
                allFormats,
                this
            )

            // A match without an ID (empty or "0") is not used.
            val match = categories.firstOrNull()?.takeIf { it.id.isNotEmpty() && it.id != "0" }

            if (match != null) {
                customFormat.id = match.id
                customFormat.campaign = match.campaign
                didAddIds = true
            }
        }
    }

    if (didAddIds)
        saveCustomFormats(customFormats)

    // The custom group is added only when the list already has categories and there is at least
    // one custom format.
    if (isNotEmpty() && customFormats.isNotEmpty())
        add(0, customFormats.createCustomFormatsGroup())
}

/**
 * The end of the svg opening tag's last attribute; group 2 is its closing quote. The visibility
 * attribute is inserted right after it.
 */
val visibilityTargetPattern: Pattern = Pattern.compile("(<svg\\b[^>]*?)(['\"])(?=\\s*/?>)", Pattern.CASE_INSENSITIVE)

/** Collapses repeated slashes that a sub-path rewrite can leave in an image path (the scheme's "//" stays). */
fun normalizeImagePath(path: String): String = path.replace(Regex("(?<!:)/{2,}"), "/")

/**
 * A font an SVG uses. Fonts are equal when family, weight and italic flag match, whatever their
 * id, so a set holds one reference per variant.
 */
class FontReference(val id: Long?, val family: String, val weight: Int?, val isItalic: Boolean) {
    // Alias of isItalic.
    val italic: Boolean get() = isItalic

    override fun equals(other: Any?): Boolean =
        other is FontReference && other.family == family && other.weight == weight && other.isItalic == isItalic

    // Consistent with equals: id is left out, and a null weight hashes like weight 0.
    override fun hashCode(): Int = (family.hashCode() * 31 + (weight ?: 0)) * 31 + isItalic.hashCode()

    override fun toString(): String = "FontReference(id=$id, family=$family, weight=$weight, isItalic=$isItalic)"
}
