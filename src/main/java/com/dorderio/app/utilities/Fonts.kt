package com.dorderio.app.utilities

import android.os.Handler
import com.dorderio.core.base.appContextOrNull
import com.dorderio.core.util.logException
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import okhttp3.Request

/**
 * Font files kept on the device, and the font language (a Google Fonts subset such as "cyrillic")
 * the font pickers filter by; "ALL" means no filter.
 *
 * Only members that don't depend on the model's font classes are here so far (see the helper notes).
 */
object Fonts {

    /** The Google Fonts subset of each language written in a script other than Latin. */
    private val subsetByLanguage = mapOf(
        "ru" to "cyrillic", "uk" to "cyrillic", "be" to "cyrillic", "bg" to "cyrillic", "sr" to "cyrillic",
        "mk" to "cyrillic", "kk" to "cyrillic", "ky" to "cyrillic", "mn" to "cyrillic", "tg" to "cyrillic",
        "el" to "greek", "ar" to "arabic", "fa" to "arabic", "ur" to "arabic", "he" to "hebrew", "iw" to "hebrew",
        "hi" to "devanagari", "mr" to "devanagari", "ne" to "devanagari", "bn" to "bengali", "ta" to "tamil",
        "te" to "telugu", "gu" to "gujarati", "kn" to "kannada", "ml" to "malayalam", "pa" to "gurmukhi",
        "si" to "sinhala", "th" to "thai", "lo" to "lao", "km" to "khmer", "my" to "myanmar", "ka" to "georgian",
        "hy" to "armenian", "ja" to "japanese", "ko" to "korean", "vi" to "vietnamese"
    )

    /** The font language for the app's language: its script's subset, or "ALL" for Latin-script languages. */
    fun detectFontLanguage(): String {
        val locale = appLocale
        val language = locale.language.lowercase(Locale.ROOT)
        if (language == "zh") {
            return when (locale.country.uppercase(Locale.ROOT)) {
                "TW" -> "chinese-traditional"
                "HK", "MO" -> "chinese-hongkong"
                else -> "chinese-simplified"
            }
        }
        return subsetByLanguage[language] ?: "ALL"
    }

    /** A readable name for a font language, e.g. "Chinese Simplified" for "chinese-simplified". */
    fun getLanguageName(subset: String?): String? =
        subset?.takeIf { it.isNotBlank() }
            ?.split('-', '_')
            ?.joinToString(" ") { part -> part.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) } }

    /**
     * The local file for the font at [url], fetched on [handler]'s thread if it isn't stored yet;
     * [callback] then runs there with whether the file is there. The file is returned at once, so
     * callers can refer to it before the fetch ends.
     */
    fun fetch(handler: Handler, url: String, callback: (success: Boolean) -> Unit): File {
        val file = fontFile(url)
        handler.post {
            callback(file.length() > 0 || download(url, file))
        }
        return file
    }

    /** Fonts are kept in the cache under a name made from their URL, keeping its extension. */
    private fun fontFile(url: String): File {
        val folder = File(appContextOrNull?.cacheDir ?: File(System.getProperty("java.io.tmpdir") ?: "/tmp"), "fonts")
        folder.mkdirs()
        val digest = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
        return File(folder, if (extension.isEmpty()) digest else "$digest.$extension")
    }

    /** Downloads [url] into [file] (through a temporary file, so a failed fetch leaves nothing behind). */
    private fun download(url: String, file: File): Boolean = try {
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) {
                false
            } else {
                val partial = File(file.parentFile, file.name + ".part")
                partial.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
                partial.length() > 0 && partial.renameTo(file)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logException(Exception("Font fetch failed for $url", e))
        false
    }
}
