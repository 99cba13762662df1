/*
 * Shows server-generated templates as SVG files rendered in WebViews, and caches those files and a
 * fonts.css under the svgCache folder. fetchItems first loads the brand kit and needs device
 * fonts, brand kit fonts and logos; it writes fonts.css once and then calls itself again, which
 * leads to generateAndDownloadTemplates. That method posts a form to the generator, polls for the
 * resulting zip, unpacks each SVG into svgCache and hands the items to setItems or addItems. Those
 * keep only items whose file exists, so every visible row has a file on disk. Paging state lives
 * in paginationData, and isRestrictedMode changes how ids and positions map to files.
 */
package com.dorderio.app.fragments

import com.dorderio.app.fragments.template.Templates
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.parseSvg
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.isMicroApp
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.microAppType
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.utilities.getFontWeightVariants as toFontVariants
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userToken
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.configure
import com.dorderio.core.util.doAsyncSafely
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.hashed
import com.dorderio.core.util.isOnline
import com.dorderio.core.util.logError
import com.dorderio.core.util.logException
import com.dorderio.core.util.logIgnored
import com.dorderio.core.util.readString
import com.dorderio.core.util.takeIfNotEmpty
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toUri
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.util.isAlive
import com.dorderio.core.base.cacheDir
import com.dorderio.core.base.color
import com.dorderio.core.base.deviceId
import com.dorderio.core.base.string
import com.dorderio.app.Endpoints
import com.dorderio.app.model.FontFamily as CustomFont
import com.dorderio.app.model.RestrictedItem
import com.dorderio.app.model.Template
import com.dorderio.app.model.TemplateItem
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.brandKitLogos
import com.dorderio.app.model.key
import com.dorderio.app.model.paginationData
import com.dorderio.core.base.postOnMainThread
import com.dorderio.app.utilities.pingForLinkThatIsGenerating as waitUntilAvailable
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import java.util.zip.ZipInputStream
import com.dorderio.core.util.toolbarActivity

class GeneratedTemplates : Templates() {

    companion object {
        /**
         * Writes the text and then a line break; with no value it writes only the line break,
         * which gives the blank line between font-face blocks.
         */
        private fun writeLine(w: BufferedWriter, any: Any? = null) {
            w.write(any?.toString() ?: "")
            w.newLine()
        }

        private fun writeFontFace(
            w: BufferedWriter,
            name: String,
            weight: String,
            file: String
        ) {
            // Splits a weight such as "700italic" into weight "700" and style italic. A bare
            // "italic" leaves an empty weight, which falls back to "regular", and "regular" itself
            // keeps style normal.
            val localWeight = (weight.removeSuffix("italic").takeIfNotEmpty() ?: "regular")
            val style = if (weight.endsWith("italic")) "italic" else "normal"

            writeLine(w, "@font-face {")
            writeLine(w, "font-family: \"$name\";")
            writeLine(w, "font-weight: \"$localWeight\";")
            writeLine(w, "font-style: \"$style\";")
            writeLine(w, "src: url('$file');")
            writeLine(w, "}")
            writeLine(w)
        }
    }

    final override val screen = Screen.GENERATED_TEMPLATES
    /**
     * Cached data is kept apart per restricted template key, or per format name when there is
     * none, plus the query when it differs. For example, restricted template key "a" with no
     * mismatch gives the templates key followed by "_a".
     */
    override val dataKey: String
        get() = "${Screen.TEMPLATES.key}_${((restrictedTemplate?.key) ?: format?.name)}${if (hasQueryMismatch) "_$query" else ""}"

    override val isUnrestricted = false

    override val showsAddPage = false

    override val showsBlankTemplate = false

    /**
     * Also allows loading while restricted mode has no data or any font or logo source is still
     * empty, so fetchItems can run again and fill them.
     */
    override val allowsLoadMore: Boolean
        get() = super.allowsLoadMore ||
                isRestrictedMode && hasNoData() ||
                Fonts.fonts.isEmpty() ||
                BrandKitContext.byId.brandKitFonts.isNullOrEmpty() || BrandKitContext.byId.brandKitLogos.isNullOrEmpty()

    /**
     * Takes a snapshot of the row's WebView as a PNG in svgCache and returns its URI. Only
     * RestrictedItem rows get a preview.
     */
    override fun getPreviewUri(view: View, posInItem: Int, item: TemplateItem): Uri? {
        if (item !is RestrictedItem) return null

        val wvTemplate = view.findViewById<WebView>(R.id.wvTemplate)
        val bitmap = Bitmap.createBitmap(wvTemplate.width, wvTemplate.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Painted before the WebView so transparent parts of the SVG come out white in the PNG.
        canvas.drawColor(Color.WHITE)
        wvTemplate.draw(canvas)

        val dir = File(cacheDir, "svgCache")
        dir.mkdirs()

        // In restricted mode one item holds several elements, so the file is named after the
        // element at posInItem, not after the item.
        val id = (if (isRestrictedMode) item.elements[posInItem].id else item.id)
        val file = File(dir, "$id.png").also { file ->
            FileOutputStream(file).use {
                // PNG is lossless, so the quality value has no effect; the bitmap is recycled only
                // after it has been written.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                bitmap.recycle()
            }
        }

        return file.toUri()
    }

    /**
     * View type 0 is the SVG row; it must stay paired with the layout chosen in getItemLayoutId.
     */
    override fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<TemplateItem> {
        return when (viewType) {
            0 -> TemplateViewHolder(v)
            else -> super.onCreateViewHolder(v, viewType)
        }
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return when (viewType) {
            0 -> R.layout.item_svg_template
            else -> super.getItemLayoutId(viewType)
        }
    }

    /**
     * The WebView defaults to the row's wvTemplate and is configured once, when the holder is
     * created.
     */
    inner class TemplateViewHolder(view: View, val wvTemplate: WebView = view.findViewById<WebView>(R.id.wvTemplate)) : BaseTemplateViewHolder(wvTemplate, view) {
        init {
            wvTemplate.configure()
        }

        override fun loadPreview(position: Int, item: Template, restrictedTemplate: RestrictedItem?) {
            // Clears whatever a recycled holder showed before, so the old SVG is not visible while
            // the new one loads.
            wvTemplate.loadUrl("about:blank")

            // restrictedTemplate must be set in both branches, or the !! throws. For example, with
            // two other items before the first RestrictedItem, position 5 loads element 3.
            val svgFile = if (isRestrictedMode) {
                // Elements are counted from the first restricted item on
                val positionAdjustment = items.indexOfFirst { it is RestrictedItem }
                restrictedTemplate!!.elementFile(position - positionAdjustment)
            } else restrictedTemplate!!.file

            // Posted, so the file URL is loaded in a later main-thread pass than the blank page.
            postOnMainThread {
                wvTemplate.loadUrl(svgFile.toUri().toString())
            }
        }
    }

    /**
     * Both entry points go through filterDownloaded, so rows without a file on disk are never
     * shown.
     */
    override fun setItems(items: Collection<TemplateItem>?) {
        super.setItems(items?.filterDownloaded())
    }

    override fun addItems(items: Collection<TemplateItem>) {
        super.addItems(items.filterDownloaded())
    }

    /**
     * Drops every item that is not a RestrictedItem, has no file, or whose file is missing.
     */
    fun Collection<TemplateItem>.filterDownloaded(): List<TemplateItem> = filter { (it as? RestrictedItem)?.file?.exists() == true }

    /**
     * A refresh in restricted mode or with a non-empty list only ends the spinner; a refresh with
     * cached data for dataKey goes to the base class; every other call loads the brand kit first.
     */
    override fun fetchItems(refresh: Boolean) {
        if (refresh && (isRestrictedMode || !isEmpty())) {
            stopRefreshing()
        } else if (refresh && isDataKeyAvailable(dataKey)) {
            super.fetchItems(refresh)
        } else {
            BrandKitContext.byId.load(this) {
                val dir = File(cacheDir, "svgCache")
                dir.mkdirs()
                val svgFontsCssFile = File(dir, "fonts.css")

                // Without device fonts and brand kit fonts nothing can be generated, so the
                // refresh simply stops.
                if (Fonts.fonts.isNotEmpty() && !BrandKitContext.byId.brandKitFonts.isNullOrEmpty()) {
                    if (!BrandKitContext.byId.brandKitLogos.isNullOrEmpty()) {
                        // fonts.css is written once and reused; it is deleted only after brand
                        // assets are fetched again further down, which forces a rewrite.
                        if (!svgFontsCssFile.exists())  // First, create the CSS
                            doAsyncSafely {
                                try {
                                    svgFontsCssFile.bufferedWriter().use { out ->
                                        Fonts.fonts.filterIsInstance<CustomFont>().forEach { font ->
                                            font.files.forEach { (weight, file) ->
                                                if (weight.isEmpty() || weight.startsWith("400"))
                                                    writeFontFace(out, font.family, "regular", file)
                                                if (weight.isNotEmpty())
                                                    writeFontFace(out, font.family, weight, file)
                                            }
                                        }

                                        // The micro app type with ordinal 8 only asks for two brand fonts
                                        val fontKeys = if (microApp?.ordinal == 8)
                                            mutableListOf("font_primary", "font_secondary")
                                        else
                                            mutableListOf("font_primary", "font_secondary", "font_tertiary", "font_quaternary")
                                        out.flush()
                                        // Main-thread handler handed to Fonts.fetch for its
                                        // completion callback.
                                        val handler = Handler(Looper.getMainLooper())
                                        // Runs with the brand fonts, or with null when they could
                                        // not be read, in which case a snackbar says whether to
                                        // retry or check the connection.
                                        BrandKitContent.fetchFonts(fontKeys, toolbarActivity, BrandKitContext.byId, true) { fontMap ->
                                            if (fontMap != null) FileOutputStream(svgFontsCssFile, true).bufferedWriter().use { out ->
                                                fontMap.forEach { (key, asset) ->
                                                    asset.files.forEach { weightFile ->
                                                        val file = if ("s3.amazonaws.com" in weightFile.url || "storage.example" in weightFile.url) {
                                                            // Fonts on these hosts are fetched to a local file
                                                            // and referenced by its URI; other URLs go into the
                                                            // CSS as they are. When a download succeeds and the
                                                            // fragment is still alive, the list is refreshed so
                                                            // rows pick up the font.
                                                            Fonts.fetch(handler, weightFile.url) {
                                                                if (it && isAlive())
                                                                    refreshList()
                                                            }.toUri().toString()
                                                        } else weightFile.url
                                                        // Each listed weight may expand to several variants,
                                                        // and each variant gets its own font-face rule for
                                                        // the same file.
                                                        weightFile.weight.toFontVariants().forEach { writeFontFace(out, asset.family, it, file) }
                                                    }

                                                    fontKeys.remove(key)
                                                }
                                            } else uiThread {
                                                it.snackbar(
                                                    "${string(R.string.could_not_access_your_brand_kit)}\n${string(if (isOnline(it.toolbarActivity)) R.string.please_try_again_soon else R.string.please_check_your_connection)}",
                                                    color = color(R.color.error)
                                                )
                                            }
                                        }

                                        // Brand font faces are appended by the callback through a
                                        // writer of its own.
                                        out.flush()
                                    }

                                    // Once this is done, we can fetch data from our API
                                    uiThread { it.fetchItems(refresh) }
                                } catch (e: Throwable) {
                                    // Any failure while writing the CSS is logged, a toast is
                                    // shown and the spinner stops; the next attempt writes the CSS
                                    // again only if the file does not exist.
                                    logException(Log.ERROR, e)
                                    uiThread {
                                        it.toast(R.string.we_could_not_process_your_request_at_this_time)
                                        it.stopRefreshing()
                                    }
                                }
                            }
                        else  // Css file exists, so try to load data
                            generateAndDownloadTemplates(refresh)
                    } else {  // Get the brand assets, then try again
                        // Logos are missing, so content assets are fetched. On success the CSS is
                        // deleted so it is rebuilt from the new brand kit, and fetchItems runs
                        // again.
                        BrandKitContext.byId.fetchAssets(BrandKitAssetType.CONTENT, toolbarActivity) {
                            if (it) {
                                svgFontsCssFile.delete()
                                fetchItems(refresh)
                            } else stopRefreshing()
                        }
                    }
                } else stopRefreshing()
            }
        }
    }

    /**
     * Asks the generator to build one page of templates, then downloads and unpacks them. Every
     * outcome ends in stopRefreshing.
     */
    private fun generateAndDownloadTemplates(refresh: Boolean) {
        if (refresh)
            // Deletes the files of the current items, so filterDownloaded drops any item that the
            // new batch does not rewrite.
            recyclerItems.forEach { (it as? RestrictedItem)?.file?.delete() }

        val source = userHash
        // One name serves as the request's unique_string and as the zip file name polled for
        // below. It falls back to the raw text when hashing gives null.
        val name = "$source-$deviceId-${System.currentTimeMillis()}".let { it.hashed() ?: it }
        // Page size. It sets the request limit, the value passed to the polling helper and the
        // check for whether more pages exist.
        val limit = 10
        val fields = FormBody.Builder().apply {
            add("token", userToken)
            add("hash", source)
            add("unique_string", name)
            add("library_url", "${BrandKitContext.company.apiUrl}${BrandKitAssetType.CONTENT.apiPath().removeSuffix("/contents")}")
            // A refresh asks from the start; otherwise the request continues from the stored
            // offset.
            add("offset", (if (refresh) 0 else paginationData.offset).toString())
            add("limit", limit.toString())
            if (isMicroApp)
                add("microapp_type", microAppType)
            format?.let { add("format", it.name) }
        }.build()

        FirestarterK<JSONObject>(
            toolbarActivity,
            "placeholder/fillskeleton/microapps",
            fields,
            "https://generator.example/"
        ) { result ->
            if (result.code == 200) {
                val json = result.data
                // A missing body or a missing STATUS counts as success; only an explicit false
                // STATUS fails.
                if (json == null || json.optBoolean("STATUS", true)) {
                    val svgZipUrl = "${Endpoints.urls.getValue("placeholders").format("files.example")}/$name.zip"
                    // Passes 100 (limit * 10) and an aliveness check to the polling helper, which
                    // reports whether the zip became available.
                    waitUntilAvailable(svgZipUrl, this, limit * 10, { isAlive() }) { available ->
                        if (available) {
                            // OkHttp calls back on its own thread; the weak reference lets the
                            // fragment be released while the download runs.
                            val reference = WeakReference(this)
                            val request = Request.Builder().url(svgZipUrl).build()
                            httpClient.newCall(request).enqueue(object : Callback {
                                override fun onResponse(call: Call, response: Response) {
                                    // These are passed to onFailure, so a toast is shown and the
                                    // list is stopped from refreshing.
                                    if (!response.isSuccessful) { response.close(); onFailure(call, IOException("Unexpected code $response")); return }
                                    // A response without a body goes to onFailure, like an
                                    // unsuccessful code.
                                    val input = response.body?.byteStream() ?: run { response.close(); onFailure(call, IOException("Unexpected response $response")); return }
                                    // If the fragment is gone, the response is closed and dropped
                                    // without any message.
                                    val fragment = reference.get() ?: run { response.close(); return }
                                    fragment.doAsyncSafely {
                                        try {
                                            ZipInputStream(input).use { zip ->
                                                val templates = this@waitUntilAvailable.recyclerItems.filterIsInstance<RestrictedItem>()
                                                val items = ArrayList<TemplateItem>()
                                                var entries = 0

                                                while (true) {
                                                    // Keeps only the base name and drops its first
                                                    // character, so "dir/xtemplate_42.svg" yields
                                                    // "template_42.svg". A null entry ends the loop, and
                                                    // directory entries give an empty name that is
                                                    // skipped below.
                                                    val fileName = zip.nextEntry?.name?.substringAfterLast('/')?.drop(1) ?: break
                                                    // Counts every entry, including directories and
                                                    // names without an id, and this count drives the
                                                    // offset and hasMore.
                                                    entries++

                                                    // The template id sits between the last '_' and the extension
                                                    val templateId = try {
                                                        // For example, "template_42.svg" becomes "42.svg",
                                                        // then "42", then 42. A name without digits there
                                                        // fails to parse, is logged and gives null.
                                                        fileName.substringAfterLast('_').substringBeforeLast('.').removePrefix("_").removeSuffix(".").toLong()
                                                    } catch (e: Throwable) {
                                                        logIgnored(e)
                                                        null
                                                    }

                                                    // In restricted mode each entry with an id adds the
                                                    // restricted template to the result and moves on
                                                    // without reading the entry's data.
                                                    if (templateId != null && this@waitUntilAvailable.isRestrictedMode) {
                                                        items.add(this@waitUntilAvailable.restrictedTemplate!!)
                                                        val svgDir = File(cacheDir, "svgCache")
                                                        svgDir.mkdirs()
                                                        File(svgDir, "$templateId.svg")
                                                        continue
                                                    }

                                                    if (templateId != null) {
                                                        // Prefers the existing item with this id; otherwise
                                                        // copies the first existing item through a JSON
                                                        // round trip, with the new id and a cleared key;
                                                        // with no items at all it creates an empty item with
                                                        // the id.
                                                        val template = templates.firstOrNull { it.id == templateId }
                                                            ?: templates.firstOrNull()?.toJson()?.fromJson(object : TypeToken<RestrictedItem>() {})?.apply {
                                                                id = templateId
                                                                key = null
                                                            }
                                                            ?: RestrictedItem().apply { id = templateId }

                                                        if (template != null) {
                                                            items.add(template)
                                                            val svgDir = File(cacheDir, "svgCache")
                                                            svgDir.mkdirs()
                                                            // Quotes font-family values that contain a space, so
                                                            // font-family="Brand Font" becomes
                                                            // font-family="'Brand Font'". Group 1 is the name
                                                            // and group 2 is the outer quote, which is kept. The
                                                            // result then goes through parseSvg before it is
                                                            // saved.
                                                            FileOutputStream(File(svgDir, "$templateId.svg")).use { output ->
                                                                val svg = Pattern.compile(" font-family=['\"]([^ '\"]+ [^'\"]+)(['\"])")
                                                                    .matcher(zip.readString(false)).replaceAll(" font-family=\$2'\$1'\$2")
                                                                ByteArrayInputStream(svg.parseSvg(null).content.toByteArray()).use { it.copyTo(output) }
                                                            }
                                                        }
                                                    }
                                                }

                                                // Runs on the main thread. A refresh resets the
                                                // offset before adding the entry count. More pages
                                                // are expected only when exactly limit entries
                                                // arrived, so 10 entries mean more and 7 mean the
                                                // end.
                                                uiThread {
                                                    if (refresh)
                                                        it.paginationData.offset = 0
                                                    it.paginationData.offset += entries
                                                    it.paginationData.hasMore = entries == limit
                                                    if (refresh)
                                                        it.setItems(items)
                                                    else
                                                        it.addItems(items)
                                                    it.stopRefreshing()
                                                }
                                            }
                                        } catch (e: Throwable) {
                                            // A broken zip or a write error is logged as a
                                            // warning; the list keeps its old items and the
                                            // spinner stops.
                                            logException(Log.WARN, e)
                                            uiThread {
                                                it.toast(R.string.we_could_not_process_your_request_at_this_time)
                                                it.stopRefreshing()
                                            }
                                        }
                                    }
                                }

                                // Called by OkHttp for network errors and by onResponse for a bad
                                // code or a missing body.
                                override fun onFailure(call: Call, e: IOException) {
                                    logError(e)
                                    this@waitUntilAvailable.showErrorToast()
                                    this@waitUntilAvailable.stopRefreshing()
                                }
                            })
                        } else {
                            // Polling ended without the zip becoming available.
                            showErrorToast()
                            stopRefreshing()
                        }
                    }
                } else {
                    // The generator answered with STATUS false.
                    showErrorToast()
                    stopRefreshing()
                }
            } else {
                // Any HTTP code other than 200 from the generator.
                showErrorToast()
                stopRefreshing()
            }
        }
    }
}
