/*
 * Lists grid layout templates page by page from the "grid/fetch" endpoint and shows each one as an
 * SVG file in a WebView. fetchTemplates first makes sure a placeholder PNG has been copied from
 * assets into the svgCache directory, then calls itself again. It then requests a range of photo
 * counts, builds GridItem objects and writes each SVG to its cache file if that file is missing.
 * The list is stored in Cache.gridItems under listId and handed to the screen. GridViewHolder
 * loads those cache files, getPreviewUri snapshots a cell to PNG, and paginationData(this).last
 * holds the paging position that shouldLoadMore checks.
 */
package com.dorderio.app.fragments

import com.dorderio.app.fragments.template.Templates
import com.dorderio.app.fragments.template.PickTemplateFlow
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.forEachObject
import com.dorderio.app.utilities.hasUsageLimits
import com.dorderio.app.utilities.showToast
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.log
import com.dorderio.core.util.runAsync
import com.dorderio.core.util.setUp as setUpPreview
import com.dorderio.core.util.toUri
import com.dorderio.presentations.R
import okhttp3.FormBody
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import com.dorderio.app.model.GridTemplate as GridItem
import com.dorderio.app.model.TemplateItem
import com.dorderio.core.base.ContextUtils
import com.dorderio.core.network.ConnectionChecker
import com.dorderio.app.model.paginationData
import com.dorderio.core.base.runDelayed
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import com.dorderio.core.util.toolbarActivity

class GridTemplates : Templates() {
    override val screenType get() = Screen.GRID_TEMPLATES

    inner class GridViewHolder(v: View) : ViewHolder(v, true) {
        val webView: WebView = v.findViewById(R.id.wvTemplate)

        init {
            applyCellSize(v.findViewById<View>(R.id.flTemplate))

            webView.setUpPreview()
        }

        override fun bind(position: Int, item: TemplateItem) {
            item as GridItem

            // The transition name combines listId and position, so it stays distinct from the base
            // list's holders and from other cells.
            webView.transitionName = "${listId}_$position"

            // A recycled holder would otherwise keep showing its previous grid until the deferred
            // load below replaces it.
            webView.loadUrl("about:blank")

            runDelayed {
                // Reads the same cacheFile(format, false) that fetchTemplates wrote the SVG into.
                webView.loadUrl(item.cacheFile(format!!, false).toUri().toString())
            }
        }
    }

    override val screen get() = Screen.GRID_TEMPLATES

    // View type 3 is used for grid items
    override fun getItemViewType(position: Int) = if (items[position] is GridItem) 3 else super.getItemViewType(position)

    /**
     * View type 3 matches getItemViewType and getLayoutResId; every other type is handled by the
     * base class.
     */
    override fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<TemplateItem> = if (viewType == 3) GridViewHolder(v) else super.onCreateViewHolder(v, viewType)

    override val listId get() = "${super.listId}_grids"

    override fun getLayoutResId(viewType: Int) = if (viewType == 3) R.layout.item_grid_template else super.getLayoutResId(viewType)

    /**
     * The blank template is offered in every flow except the two change-template flows.
     */
    override fun showsBlankTemplate() = flow != PickTemplateFlow.CHANGE_TEMPLATE && flow != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE

    override fun showsAddPage() = false

    /**
     * Returns null for non-grid items. Otherwise it draws the cell's WebView at its current width
     * and height into a bitmap, saves it as a PNG to cacheFile(format, true) and returns that
     * file's Uri.
     */
    override fun getPreviewUri(v: View, position: Int, item: TemplateItem): Uri? =
        (item as? GridItem)?.let {
            v.findViewById<WebView>(R.id.wvTemplate).run {
                val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val c = Canvas(b)

                // White is painted first so that areas the WebView leaves transparent come out
                // white in the PNG.
                c.drawColor(Color.WHITE)

                draw(c)

                it.cacheFile(format!!, true).also { f ->
                    f.outputStream().use { fos ->
                        b.compress(Bitmap.CompressFormat.PNG, 100, fos)

                        // The bitmap is used only for this file, so it is recycled as soon as it
                        // has been compressed.
                        b.recycle()
                    }
                }
            }.toUri()
        }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        configureViewType(3)
    }

    override fun fetchTemplates(clear: Boolean) {
        // The grid previews need the image placeholder, so copy it from the assets first
        val sPlaceholder = File(ContextUtils.cacheDir, "svgCache")
            .apply(File::mkdirs)
            .resolve("imageplaceholder_no_text.png")
        // If the placeholder is missing, it is copied on a background thread and the fetch is
        // rerun on the UI thread, and this call returns. The network request is therefore only
        // made on a later call that finds the file present.
        if (!sPlaceholder.exists()) {
            runAsync {
                // The lock and the second existence check let concurrent calls copy the file only
                // once; each waiting call still reruns fetchTemplates afterwards.
                synchronized(GridTemplates::class.java) {
                    if (!sPlaceholder.exists()) {
                        weakRef.get()?.toolbarActivity?.assets?.open("imageplaceholder_no_text.png")?.use { inStream ->
                            FileOutputStream(sPlaceholder).use { outStream -> inStream.copyTo(outStream) }
                        }
                    }

                    uiThread {
                        it.fetchTemplates(clear)
                    }
                }
            }

            return
        }

        val dataKey = listId

        val pagination = paginationData(this)
        // Each request covers three photo counts. A clear fetch asks for 1–3; once last is 3, the
        // next request asks for 4–6.
        val page = if (clear) 1 else pagination.last + 1
        val maxPhotos = page + 3 - 1
        log("fetching grids for num of images: $page - $maxPhotos")

        val size = cellSize()

        FirestarterK<JSONObject>(
            toolbarActivity, "grid/fetch",
            FormBody.Builder()
                .add("min_photos", page.toString())
                .add("max_photos", maxPhotos.toString())
                .add("width", size.width.toString())
                .add("height", size.height.toString())
                .build(),
            showSpinner = !hasUsageLimits,
            success = {
                if (ConnectionChecker.isAvailable(this)) {
                    if (it.content != null && it.content.optString("STATUS") == "SUCCESS") {
                        // last only advances on a SUCCESS response, so a failed page is requested
                        // again with the same range.
                        pagination.last = maxPhotos

                        val json = it.content.optJSONArray("MESSAGE")

                        if (json != null && json.length() > 0) {
                            runAsync {
                                val v = json.getJSONObject(0).getJSONObject("arrangement")
                                // maxSize starts at the key count of the first arrangement, and
                                // counter numbers the grids within that count.
                                var maxSize = v.length()

                                var counter = 1

                                val items = ArrayList<TemplateItem>()

                                json.forEachObject {
                                    val combos = it.getJSONObject("arrangement")

                                    items += GridItem(combos).apply {
                                        // Grids with the same number of photos are numbered consecutively
                                        if (arrangement.length() == maxSize) {
                                            index = counter
                                            ++counter
                                        } else {
                                            ++maxSize
                                            counter = 1
                                            index = counter
                                            ++counter
                                        }

                                        val cacheFile = cacheFile(format!!, false)

                                        if (!cacheFile.exists()) {
                                            // A gainsboro fill is inserted before each rect's id
                                            // so that the photo slots render grey.
                                            var template = it.getString("defs").replace("<rect id", "<rect fill=\"gainsboro\" id")

                                            // The defs and svg fragments are wrapped in one root
                                            // svg whose viewBox is the cell size, scaled to fill
                                            // the WebView.
                                            template = """<svg viewBox="0 0 ${size.width} ${size.height}" width="100%" height="100%" xmlns="http://www.w3.org/2000/svg"
                        xmlns:xlink="http://www.w3.org/1999/xlink">
                        <defs id="layout_defs">$template</defs>
                        <g class="main"><title>Main</title>${it.getString("svg")}</g></svg>"""

                                            // The file is written only when it is missing, so SVGs
                                            // already cached from earlier fetches are reused.
                                            ByteArrayInputStream(template.toByteArray()).use { inStream ->
                                                FileOutputStream(cacheFile).use { outStream -> inStream.copyTo(outStream) }
                                            }
                                        }
                                    }
                                }

                                // A clear fetch replaces the cached list and reports the update. A
                                // paged fetch appends to the existing list and stores nothing if
                                // no list exists for the key yet.
                                if (clear) {
                                    Cache.gridItems[dataKey] = items
                                    onCacheUpdated(dataKey)
                                } else
                                    Cache.gridItems[dataKey]?.addAll(items)

                                // The screen is updated on the UI thread, replacing or appending
                                // to match the cache change above.
                                uiThread { screen ->
                                    if (clear)
                                        screen.setItems(items)
                                    else
                                        screen.addItems(items)

                                    screen.finishRefresh()
                                }
                            }
                        } else {
                            // A SUCCESS response with an empty or missing MESSAGE array is treated
                            // the same way as a failed response.
                            if (isEmpty())
                                showEmptyView()
                            showToast(this, R.string.could_not_fetch_templates)
                            finishRefresh()
                        }
                    } else {
                        if (isEmpty())
                            showEmptyView()
                        showToast(this, R.string.could_not_fetch_templates)
                        finishRefresh()
                    }
                } else {
                    // When no connection is available, the empty view is shown but no toast is.
                    if (isEmpty())
                        showEmptyView()
                    finishRefresh()
                }
            }
        )
    }

    override fun isUnrestricted() = false

    /**
     * Loading continues while the highest photo count fetched so far is below
     * Dorderio.maxGridPhotos.
     */
    override fun shouldLoadMore(): Boolean {
        val last = paginationData(this).last

        // Paging stops once the highest requested photo count reaches Dorderio.maxGridPhotos.
        return last < Dorderio.maxGridPhotos
    }
}
