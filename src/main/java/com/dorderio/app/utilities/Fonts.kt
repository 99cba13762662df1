package com.dorderio.app.utilities

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFontFamily
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.core.base.appContextOrNull
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.util.logException
import com.dorderio.presentations.R
import java.io.BufferedWriter
import java.io.File
import java.io.StringWriter
import java.security.MessageDigest
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Font files kept on the device, and the font language (a Google Fonts subset such as "cyrillic")
 * the font pickers filter by; "ALL" means no filter.
 *
 * Also the font lists the app works with (Google Fonts, the app's own fonts), typefaces loaded from the
 * stored font files, and the adding of fonts to a brand kit.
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
                val partial = File.createTempFile(file.name, ".part", file.parentFile)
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

    // Font lists ---------------------------------------------------------------------------------

    /** The Google Fonts families (read from the Google Fonts list or its copy on the device). */
    val googleFonts: MutableList<GoogleFontFamily> = CopyOnWriteArrayList()

    /** Google Fonts families read from the copy of the list stored on the device. */
    val fontFamilies: MutableList<FontFamily> = CopyOnWriteArrayList()

    /** The app's own fonts (empty until loaded). */
    @Volatile
    var fonts: List<FontFamily> = emptyList()

    /** Every family a font file can be taken from: the stored and the loaded Google families. */
    val families: List<FontFamily>
        get() = (fontFamilies + googleFonts + fonts).distinctBy { it.name }

    /** The Google families with their single styles, built on the first search of the font picker. */
    val fontCache: MutableList<GoogleFontFamily> = CopyOnWriteArrayList()

    /** Names of the font families the open designs use. */
    val usedFonts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The Google Fonts list was (re)loaded: the search list built from the old one is dropped. */
    fun onGoogleFontsLoaded() {
        fontCache.clear()
    }

    // Typefaces ----------------------------------------------------------------------------------

    /** Typefaces already made, by font file URL. */
    private val typefaces = ConcurrentHashMap<String, Typeface>()

    /** One thread per screen fetches its font files; it ends with [quitRequestThread]. */
    private val requestThreads = WeakHashMap<Context, HandlerThread>()

    private fun requestHandler(context: Context): Handler = synchronized(requestThreads) {
        val thread = requestThreads[context]?.takeIf { it.isAlive }
            ?: HandlerThread("Fonts").also {
                it.start()
                requestThreads[context] = it
            }
        Handler(thread.looper)
    }

    /** Ends the font fetches of [context]'s screen (fetches still queued are dropped). */
    fun quitRequestThread(context: Context) {
        synchronized(requestThreads) { requestThreads.remove(context) }?.quitSafely()
    }

    /**
     * Loads the typeface of [family] in [variant] (a style name such as "BoldItalic", a Google variant
     * such as "700italic", or the family name followed by the style); a style the family doesn't have
     * gives its nearest one. The font file is fetched once and kept; [callback] runs on the main thread,
     * with null when the file can't be had. Fonts on the device (no file URL) come from the system.
     */
    fun loadTypeface(context: Context, family: FontFamily, variant: String?, callback: (Typeface?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        val url = fileUrl(family, variant)

        if (url == null) {
            val typeface = systemTypeface(family, variant)
            main.post { callback(typeface) }
            return
        }

        typefaces[url]?.let { typeface ->
            main.post { callback(typeface) }
            return
        }

        fetch(requestHandler(context), url) { success ->
            val typeface = if (success) typefaceFrom(fontFile(url), url) else null
            typeface?.let { typefaces[url] = it }
            main.post { callback(typeface) }
        }
    }

    /** Loads the regular style of [family] (or its nearest style); see [loadTypeface]. */
    fun loadDefaultTypeface(context: Context, family: FontFamily, callback: (Typeface?) -> Unit) =
        loadTypeface(context, family, family.closestStyle(400, false), callback)

    private fun fileUrl(family: FontFamily, variant: String?): String? {
        val byStyle = family.variants()
        if (byStyle.isEmpty() && family.files.isEmpty()) return null
        if (variant.isNullOrBlank()) return family.variantUrl(400, false)

        val style = variant.trim()
        val withoutFamily = style.removePrefix(family.familyName).trim()
        return byStyle[style] ?: family.files[style]
            ?: byStyle[style.toFontStyleName()]
            ?: withoutFamily.takeIf { it.isNotEmpty() }?.let { byStyle[it] ?: family.files[it] ?: byStyle[it.toFontStyleName()] }
            ?: family.variantUrl(
                FontFamily.weightOfStyleName(withoutFamily.ifEmpty { style }),
                FontFamily.isItalicStyleName(withoutFamily.ifEmpty { style })
            )
    }

    private fun systemTypeface(family: FontFamily, variant: String?): Typeface {
        val style = variant?.removePrefix(family.familyName)?.trim().orEmpty()
        val weight = if (style.isEmpty()) 400 else FontFamily.weightOfStyleName(style)
        val italic = style.isNotEmpty() && FontFamily.isItalicStyleName(style)
        val base = Typeface.create(family.familyName, Typeface.NORMAL)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(base, weight, italic)
        else
            Typeface.create(base, (if (weight >= 600) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))
    }

    private fun typefaceFrom(file: File, url: String): Typeface? = try {
        Typeface.createFromFile(file)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A damaged file is dropped so that the next load fetches it again.
        logException(Exception("Font file unreadable for $url", e))
        file.delete()
        null
    }

    // Brand kit ----------------------------------------------------------------------------------

    /**
     * Adds the font file at [url] as [family] in [variant] to the brand kit of [context]; [callback]
     * gets the brand kit font the server returns (null when it could not be added). [uploaded] tells a
     * file the user uploaded from a linked one (a Google font); the server takes both the same way.
     */
    fun addFont(
        activity: FragmentActivity,
        context: BrandKitContext,
        url: String,
        family: String,
        variant: String,
        uploaded: Boolean = false,
        callback: (BrandKitFont?) -> Unit
    ) {
        val font = BrandKitFont(family).apply { sources.add(BrandKitFont.Source(url, variant, fontType(url))) }
        post(activity, context, font, callback)
    }

    /** Adds every style of the Google family [item] to the brand kit of [context]. */
    fun addToBrandKit(activity: FragmentActivity, item: FontFamily, context: BrandKitContext, callback: (BrandKitFont?) -> Unit) {
        val font = BrandKitFont(item.familyName).apply {
            item.files.forEach { (variant, url) -> sources.add(BrandKitFont.Source(url, variant, fontType(url))) }
        }
        post(activity, context, font) { added ->
            if (added != null) (item as? GoogleFontFamily)?.setAddedTo(context, true)
            callback(added)
        }
    }

    private fun fontType(url: String): String =
        url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "ttf").lowercase(Locale.ROOT)

    private fun post(activity: FragmentActivity, context: BrandKitContext, font: BrandKitFont, callback: (BrandKitFont?) -> Unit) {
        activity.lifecycleScope.launch {
            val added = try {
                withContext(Dispatchers.IO) {
                    val response = Dorderio.repository.request(
                        BrandKitAssetType.FONT.buildEndpoint(context.isCompany),
                        body = font.toJson().jsonRequestBody
                    )
                    (response.result as? JSONObject)?.let { BrandKitFont(it) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logException(Exception("Adding font ${font.family} to the brand kit failed", e))
                null
            }

            // The server keeps one asset per family: an existing one gets the new sources.
            val result = added?.let {
                val existing = getBrandKitFonts(context)?.firstOrNull { font -> font.assetId == it.assetId }
                if (existing != null) {
                    existing.sources = it.sources
                    existing
                } else {
                    it.insertInto(context, 0L, false)
                    it
                }
            }

            callback(result)
        }
    }

    /** The @font-face rules of the app's fonts and of the brand kit fonts of [context]. */
    fun fontFacesCss(context: BrandKitContext): String {
        val css = StringWriter()
        BufferedWriter(css).use { writer ->
            fonts.forEach { family ->
                family.files.forEach { (variant, url) -> writer.writeFontFace(family.familyName, variant, url) }
            }
            getBrandKitFonts(context)?.forEach { font ->
                font.sources.forEach { source -> writer.writeFontFace(font.family, source.variant, source.source) }
            }
        }
        return css.toString()
    }

    // Font language ------------------------------------------------------------------------------

    /**
     * Lets the user pick the font language of [activity]'s font list: "All" or one of the Google Fonts
     * subsets. The pick is sent as "cmdFontLanguageSelected" with the subset as text and the activity's
     * hash code as value (each list applies only its own picks). With [closeKeyboard], the keyboard of
     * [searchField] is closed first.
     */
    fun showLanguagePicker(activity: FragmentActivity, searchField: EditText?, closeKeyboard: Boolean, requesterId: Int = activity.hashCode()) {
        if (closeKeyboard) activity.hideKeyboard(searchField)

        val subsets = listOf("ALL") + googleFonts.flatMap { it.subsets }.distinct()
            .sortedBy { getLanguageName(it)?.lowercase(Locale.ROOT) ?: it }
        val names = subsets.map { if (it == "ALL") activity.getString(R.string.all) else getLanguageName(it) ?: it }

        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.font_language_s, "").trim())
            .setItems(names.toTypedArray()) { _, which ->
                Event("cmdFontLanguageSelected", text = subsets[which], value = requesterId).postDelayed(0L)
            }
            .show()
    }
}
