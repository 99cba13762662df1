package com.dorderio.core.util

import android.net.Uri
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.widget.TextView
import androidx.core.text.HtmlCompat
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

// ---- case ----

fun String.toLowerCaseUS(): String = toLowerCaseUs()

@JvmName("toLowerCaseUSOf")
fun toLowerCaseUS(s: String): String = s.toLowerCaseUs()

fun String.toUpperCaseUS(): String = toUpperCaseUs()

@JvmName("toUpperCaseUSOf")
fun toUpperCaseUS(s: String): String = s.toUpperCaseUs()

/** Lower case in the user's locale, for display. */
fun String.toLowerCaseLocale(): String = lowercase(Locale.getDefault())

/** The enum constant's name in lower case, as the server and analytics spell it. */
val Enum<*>.nameLowercase: String get() = toLowerCaseName()

/** The path of an in-app redirect link to [target]: its name in lower case, as links to the redirect screen spell it. */
fun redirectUrl(target: Enum<*>): String = target.nameLowercase

/** The part of a layout format's key that names [target] (an app, e.g. WATTPAD -> "wattpad"). */
fun layoutKeyOf(target: Enum<*>): String = target.nameLowercase

/** The path of an in-app redirect link to this target (see [redirectUrl]). */
fun Enum<*>.urlPath(): String = nameLowercase

fun Enum<*>.lowerCaseName(): String = toLowerCaseName()

fun Enum<*>.lowercaseName(): String = toLowerCaseName()

val Enum<*>.lowercaseName: String get() = toLowerCaseName()

fun Enum<*>.toKey(): String = toLowerCaseName()

/** "USER_PROJECTS" -> "user_projects": a name as a key. */
fun String.toKey(): String = toLowerCaseUs().replace(' ', '_')

/** "business owner" -> "BUSINESS_OWNER": a server value as an enum constant name. */
fun String.toEnumName(): String = trim().toUpperCaseUs().replace(' ', '_').replace('-', '_')

/** A server key as a readable name: "social_media" -> "Social Media" (see [snakeToTitle]). */
val String.normalized: String get() = snakeToTitle()

/** "USER_PROJECTS" -> "User Projects". */
fun String.snakeToTitle(): String =
    split('_').filter { it.isNotEmpty() }.joinToString(" ") { it.toLowerCaseUs().capitalize() }

/** A server type as words in running text: "vector_image" -> "vector image" (lower case, like the "image" default). */
fun String.toDisplayName(): String = toLowerCaseUs().replace('_', ' ')

fun String.capitalized(): String = capitalize()

fun capitalizeWords(s: String): String =
    s.split(' ', '_', '-').filter { it.isNotEmpty() }.joinToString(" ") { it.toLowerCaseUs().capitalize() }

fun String.takeIfNotEmpty(): String? = takeIf { it.isNotEmpty() }

// ---- numbers ----

fun String.parseIntOrNull(): Int? = parseInt()

/** A decimal without trailing zeros: "12.50" -> "12.5", "3.0" -> "3". */
fun normalizeDecimal(s: String): String {
    val d = s.trim().replace(',', '.').toBigDecimalOrNull() ?: return s
    return d.stripTrailingZeros().toPlainString()
}

// ---- text views ----

val TextView.trimmedText: String get() = getTrimmedText()

fun TextView.textString(): String = text?.toString() ?: ""

/** The field's text as it stands. */
val TextView.string: String get() = textString()

@JvmName("textStringOf")
fun textString(view: TextView): String = view.textString()

// ---- HTML ----

@JvmName("fromHtmlOf")
fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun fromHtml(html: String, imageGetter: Html.ImageGetter?, flags: Int): Spanned =
    HtmlCompat.fromHtml(html, flags, imageGetter, null)

fun String.fromHtml(): Spanned = fromHtml(this)

@JvmName("parseHtmlOf")
fun parseHtml(html: String): Spanned = fromHtml(html)

fun String.parseHtml(): Spanned = fromHtml(this)

fun String.toHtml(): Spanned = fromHtml(this)

/** The HTML text with each of its links calling [onLinkClick] with the link's address instead of opening it. */
fun String.toHtml(onLinkClick: (String) -> Unit): Spanned {
    val spannable = android.text.SpannableString(fromHtml(this))
    for (span in spannable.getSpans(0, spannable.length, android.text.style.URLSpan::class.java)) {
        val start = spannable.getSpanStart(span)
        val end = spannable.getSpanEnd(span)
        val flags = spannable.getSpanFlags(span)
        val url = span.url
        spannable.removeSpan(span)
        spannable.setSpan(object : android.text.style.ClickableSpan() {
            override fun onClick(widget: android.view.View) = onLinkClick(url)
        }, start, end, flags)
    }
    return spannable
}

// ---- URLs and URIs ----

/** An http(s) URL. */
val String.isWebUrl: Boolean
    get() = startsWith("http://", true) || startsWith("https://", true)

@JvmName("isWebUrlFun")
fun String.isWebUrl(): Boolean = isWebUrl

@JvmName("isWebUrlOf")
fun isWebUrl(s: String?): Boolean = s?.isWebUrl == true

/** A web address (http or https): what the app fetches over HTTP, not a content or file URI. */
val String.isUrl: Boolean
    get() = isWebUrl

@JvmName("isUrlFun")
fun String.isUrl(): Boolean = isUrl

fun Uri.isUrl(): Boolean = toString().isUrl

@JvmName("isUrlOf")
fun isUrl(s: String?): Boolean = s?.isUrl == true

/** The last path segment of a URL, without query or fragment. */
val String.stripQueryAndPath: String
    get() = substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')

fun String.stripQueryAndPath(): String = stripQueryAndPath

val Uri.stripQueryAndPath: String get() = toString().stripQueryAndPath

fun String.toUri(): Uri = Uri.parse(this)

fun File.toUri(): Uri = Uri.fromFile(this)

fun String.parseUri(): Uri = Uri.parse(this)

@JvmName("parseUriOf")
fun parseUri(s: String): Uri = Uri.parse(s)

@JvmName("fileToUriOf")
fun fileToUri(file: File): Uri = Uri.fromFile(file)

fun File.fileToUri(): Uri = Uri.fromFile(this)

// ---- locales ----

/** Language code as the server takes it: "en", "pt-BR", "zh-Hant" ... */
fun Locale.getLanguageCode(): String = getNormalizedLanguage().let { lang ->
    if (country.isNullOrEmpty()) lang else "$lang-$country"
}

// ---- collections ----

/** The elements that are in one of the two collections but not in both. */
fun <T> Iterable<T>.plusDistinct(other: Iterable<T>): Set<T> = symmetricDifference(other)

// ---- streams, hashes, Base64 ----

fun InputStream.readString(close: Boolean = true): String =
    if (close) use { it.bufferedReader().readText() } else bufferedReader().readText()

fun InputStream.readAsString(): String = readString()

/** SHA-256 of the text in hex, or null when it cannot be made. */
fun String.hashed(): String? = try {
    MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
} catch (e: Exception) {
    logException(5, e)
    null
}

@JvmName("hashedOf")
fun hashed(s: String?): String? = s?.hashed()

fun String.decodeBase64(): ByteArray = Base64.decode(substringAfter("base64,"), Base64.DEFAULT)

@JvmName("decodeBase64Of")
fun decodeBase64(s: String): ByteArray = s.decodeBase64()
