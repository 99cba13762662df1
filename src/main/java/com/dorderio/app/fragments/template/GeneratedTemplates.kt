/*
 * A template list fragment that shows only templates whose SVG file already exists on disk, and
 * that makes sure fonts, placeholder brand kit fonts and contents, and a fonts.css file are in
 * place before asking a server to generate more. fetchItems works as a chain: each pass supplies
 * one missing prerequisite on the IO dispatcher, then calls itself again on the main thread, until
 * generateAndDownloadTemplates posts a generation job whose completion hands off to
 * Repository.singlePageTemplateGenerationAndDownload. Rows render the SVGs in web views, and
 * previews draw a web view to a bitmap under webViewMutex.
 */
package com.dorderio.app.fragments.template

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.ServerConfig as Config
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Template
import com.dorderio.app.model.TemplateListEntry
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.state
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.handleFontsFetchFailure
import com.dorderio.app.utilities.isMicroApp
import com.dorderio.app.utilities.microAppType
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userToken
import com.dorderio.core.base.deviceId
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.configure
import com.dorderio.core.util.hashed
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.runInContext
import com.dorderio.app.utilities.useSuspending
import com.dorderio.core.util.webViewMutex
import com.dorderio.presentations.R
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody

class GeneratedTemplates : Templates() {

    companion object {
        // Keeps only the templates whose SVG has already been downloaded
        fun Collection<TemplateListEntry>.filterDownloaded(): ArrayList<TemplateListEntry> =
            filterTo(ArrayList()) {
                // Non-RestrictedTemplate entries are always dropped; for example, a
                // RestrictedTemplate with id 7 is kept only while folder/7.svg exists.
                it is RestrictedTemplate && File(RestrictedTemplate.folder, "${it.id}.svg").exists()
            }
    }

    /**
     * A refresh in the editor, or one canRefresh() rejects, just ends; a refresh with a stale
     * cacheKey goes to the base fetch; any other call enters the prerequisite chain below.
     */
    override fun fetchItems(refresh: Boolean) {
        if (refresh && (isInEditor || !canRefresh()))
            onRefreshFinished()
        else if (refresh && isCacheStale(cacheKey))
            super.fetchItems(refresh)
        else {
            lifecycleScope.launch(ioDispatcher) {
                // The font fetch is forced on every pass, and a failure is only reported here,
                // because the checks below decide whether to retry or stop.
                if (!repository.fetchFonts(BrandKitContext.placeholdersContext, context = activity, forceRefresh = true).first)
                    activity?.handleFontsFetchFailure()

                // Once this file exists, later passes skip straight to generation, so deleting it
                // makes the next pass rewrite the font faces.
                val cssFontFaces = File(RestrictedTemplate.folder, "fonts.css")

                // Until fonts, placeholder brand kit fonts and placeholder brand kit contents are
                // all loaded, the contents are fetched and fetchItems re-runs from the start; a
                // failed fetch, or one that leaves any of them missing, ends the refresh so this
                // cannot loop.
                if (!Fonts.fonts.isNotEmpty() || BrandKitContext.placeholdersContext.brandKitFonts.isNullOrEmpty() ||
                    BrandKitContext.placeholdersContext.brandKitContents.isNullOrEmpty()
                ) {
                    val contents = repository.fetchAssetsWithoutPagination(BrandKitContext.placeholdersContext, BrandKitAssetType.CONTENT, requireActivity())

                    withContext(mainDispatcher) {
                        if (contents.success && Fonts.fonts.isNotEmpty() &&
                            !BrandKitContext.placeholdersContext.brandKitFonts.isNullOrEmpty() &&
                            !BrandKitContext.placeholdersContext.brandKitContents.isNullOrEmpty()
                        )
                            fetchItems(refresh)
                        else
                            onRefreshFinished()
                    }
                } else if (!cssFontFaces.exists()) {
                    // Writing the CSS and re-entering fetchItems share one try, so an exception
                    // from either step ends the refresh instead of being lost.
                    val error = try {
                        cssFontFaces.outputStream().bufferedWriter().useSuspending { writer ->
                            writer.write(Fonts.fontFacesCss(BrandKitContext.placeholdersContext))
                        }

                        withContext(mainDispatcher) {
                            fetchItems(refresh)
                        }

                        null
                    } catch (e: Throwable) {
                        // Cancellation of the lifecycleScope job is rethrown so it stops the
                        // coroutine rather than being logged and treated as a failed write.
                        if (e is CancellationException) throw e
                        logException(6, e)
                        e
                    }

                    if (error != null) {
                        withContext(mainDispatcher) {
                            onRefreshFinished()
                        }
                    }
                } else
                    generateAndDownloadTemplates(refresh)
            }
        }
    }

    /**
     * On refresh the current items' SVGs are deleted first, because filterDownloaded keys off file
     * existence and would otherwise keep the old files.
     */
    private fun generateAndDownloadTemplates(refresh: Boolean) {
        if (refresh) {
            for (item in items)
                if (item is RestrictedTemplate) File(RestrictedTemplate.folder, "${item.id}.svg").delete()
        }

        val hash = userHash
        // The current time makes each request's string different even for the same user and
        // device; hashed() falling back to the raw string keeps jobId non-null.
        val uniqueString = "$hash-${deviceId ?: "unknown"}-${System.currentTimeMillis()}"
        val jobId = uniqueString.hashed() ?: uniqueString
        val limit = 10

        val body = FormBody.Builder()
        body.add("token", userToken)
        body.add("hash", hash)
        body.add("unique_string", jobId)
        BrandKitContext.defaultContext
        // The content endpoint loses a trailing "/contents" segment, so the server gets the
        // library root under the API base URL.
        body.add("library_url", Config.apiBaseUrl + BrandKitAssetType.CONTENT.buildEndpoint().removeSuffix("/contents"))
        // Loading more continues from state.offset, while a refresh restarts at 0; for example,
        // with state.offset 20 a non-refresh call sends offset 20 and limit 10.
        body.add("offset", (if (!refresh) state.offset else 0).toString())
        body.add("limit", limit.toString())

        if (isMicroApp)
            microAppType?.let { body.add("microapp_type", it) }

        format?.key?.let { body.add("format", it) }

        // The completion reuses the same jobId, page limit and refresh flag, so the download step
        // matches the job this request started.
        FirestarterK<Any>(
            lifecycleScope,
            "placeholder/fillskeleton/microapps",
            body.build(),
            "https://placeholder-dev.api.example/",
            completion = {
                Repository.singlePageTemplateGenerationAndDownload(
                    jobId = jobId,
                    this@GeneratedTemplates,
                    limitPerPage = limit,
                    shouldRefresh = refresh
                )
            }
        )
    }

    /**
     * Also true when any prerequisite that fetchItems checks is missing, or when the editor's
     * dataKey cache is stale.
     */
    override fun needsFetch(): Boolean =
        super.needsFetch() || (isInEditor && isCacheStale(dataKey)) || (
                !Fonts.fonts.isNotEmpty() ||
                        BrandKitContext.placeholdersContext.brandKitFonts.isNullOrEmpty() ||
                        BrandKitContext.placeholdersContext.brandKitContents.isNullOrEmpty()
                        )

    override val screen = Screen.GENERATED_TEMPLATES
    override val isPreviewEnabled = false
    override val defaultScreen = Screen.GENERATED_TEMPLATES
    override val isAddingPage = false
    /**
     * View type 0 gets the SVG row layout; other types use the base layout.
     */
    override fun getItemLayout(viewType: Int): Int =
        if (viewType == 0) {
            R.layout.item_svg_template
        } else {
            super.getItemLayout(viewType)
        }

    override fun canAddPageTemplate(): Boolean = false

    /**
     * The restricted template's format key wins over the fragment's format, and the query is
     * appended only for searches; for example, user 42 with format "a4" and no search gives
     * "<templates key>_42_a4".
     */
    override val cacheKey: String
        get() = "${Screen.TEMPLATES.key}_${userId}_${restrictedTemplate?.formatKey ?: format?.key}${if (isSearchRequest) "_$searchQuery" else ""}"

    /**
     * Only RestrictedTemplate items get a preview here; other entries return null.
     */
    override suspend fun overridePreview(view: View, position: Int, item: TemplateListEntry?): Uri? {
        if (item !is RestrictedTemplate) return null

        val webView = view.findViewById<WebView>(R.id.wvTemplate)
        // The bitmap takes the web view's current size and is filled white, so transparent SVG
        // areas come out white in the saved preview.
        val bitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)

        try {
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)

            // Wait until no other web view is being drawn
            while (webViewMutex.isLocked)
                delay(10)

            webViewMutex.withLock {
                webView.draw(canvas)
            }

            return withContext(ioDispatcher) {
                Uri.parse(savePreview(item, position, bitmap))
            }
        } finally {
            // The bitmap is recycled once the preview has been rendered or an exception escapes,
            // so savePreview must not keep a reference to it after returning.
            bitmap.recycle()
        }
    }
    /**
     * View type 0 gets a holder that owns a configured web view; other types use the base holder.
     */
    override fun onCreateViewHolder(viewType: Int, v: View): RecyclerViewHolder<TemplateListEntry> =
        if (viewType == 0) {
            TemplateViewHolder(v)
        } else {
            super.onCreateViewHolder(viewType, v)
        }

    override fun addTemplates(items: Collection<TemplateListEntry>) {
        super.addTemplates(items.filterDownloaded())
    }

    override fun setFilteredItems(items: Collection<TemplateListEntry>?) {
        // A null list passes through as null; otherwise only downloaded SVG templates reach the
        // base class.
        super.setFilteredItems(items?.filterDownloaded())
    }

    inner class TemplateViewHolder(v: View, val wvTemplate: WebView = v.findViewById(R.id.wvTemplate)) : Templates.BaseTemplateViewHolder(wvTemplate, v) {
        init {
            // Each holder configures its web view once, when it is created, rather than on every
            // bind.
            wvTemplate.configure()
        }

        override fun loadPreview(position: Int, item: Template, r: RestrictedTemplate?, f: LayoutFormat?) {
            // Clearing the page first stops a recycled row from showing the previous item's SVG.
            wvTemplate.loadUrl("about:blank")

            lifecycleScope.launchOnMain {
                val svg = r?.let { File(RestrictedTemplate.folder, "${it.id}.svg") }
                // A null restricted template, a missing file or a detached fragment leaves the row
                // on the blank page.
                if (svg != null && svg.exists() && isAdded)
                    wvTemplate.loadUrl(Uri.fromFile(svg).toString())
            }
        }
    }
}
