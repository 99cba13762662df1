/*
 * Shows grid templates in a paged list where each cell renders a template's SVG file in a WebView.
 * Grid items use view type 3, and getItemViewType, getItemLayout and createViewHolder must agree
 * on it. fetchItems runs loadItems on the IO dispatcher, which moves to the main thread to apply
 * items or report a failure, and both paths end with refreshDone. getPreviewUri draws a cell's
 * WebView into a bitmap under the shared webMutex and saves it as a PNG.
 */
package com.dorderio.app.fragments.template

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.GridTemplate
import com.dorderio.app.model.TemplateListEntry
import com.dorderio.app.model.getRecyclerState
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.core.base.cacheDir
import com.dorderio.core.util.fileUri
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.setUp
import com.dorderio.core.util.webMutex
import com.dorderio.core.util.withContextCatching
import com.dorderio.presentations.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class GridTemplates : Templates() {

    /**
     * Holders are recycled, so bind clears the WebView first and remembers the item it was last
     * bound to.
     */
    inner class GridViewHolder(v: View) : BaseItemHolder(v) {
        val webView = v.findViewById<WebView>(R.id.wvTemplate)
        private var boundItem: TemplateListEntry? = null

        init {
            v.findViewById<View>(R.id.flTemplate).setRightCellSize()
            webView.setUp()
        }

        override fun bind(i: Int, item: TemplateListEntry) {
            // With a sourceName of "x_grids" and position 4, the name is "x_grids_4", so each cell
            // gets its own transition name.
            val uniqueName = "${sourceName}_$i"
            webView.transitionName = uniqueName

            // Blanking the page hides the previous item's template while the new file is looked
            // up.
            webView.loadUrl("about:blank")
            boundItem = item

            // Load the template's SVG file
            lifecycleScope.launchOnMain {
                // getFormatOf must return a format for the item, or the !! throws.
                val url = (item as GridTemplate).getSvgFile(getFormatOf(item)!!, false).fileUri.toString()
                // The identity check drops late results: if the holder is rebound from item A to
                // item B before A's file resolves, boundItem is B, and A's URL is not loaded.
                if (boundItem === item) webView.loadUrl(url)
            }
        }
    }

    override fun onCreate2(state: Bundle?) {
        super.onCreate2(state)

        // View type 3 is the grid type, and 20 is passed as its limit.
        setMaxRecycledViews(3, 20)
    }

    override fun fetchItems(refresh: Boolean) {
        lifecycleScope.launch(ioDispatcher) {
            loadItems(this@GridTemplates, refresh)
        }
    }

    /**
     * Paging stops once the list holds Dorderio.cacheLimit items.
     */
    override fun canLoadMore() = getRecyclerState().itemCount() < Dorderio.cacheLimit

    override val isSearchEnabled: Boolean
        get() = false

    override val isAddingPage: Boolean
        get() = false

    override val screen: Screen
        get() = Screen.GRID_TEMPLATES

    override val analyticsScreen: Screen
        get() = Screen.GRID_TEMPLATES

    /**
     * False in both change-template flows and true in every other flow.
     */
    override fun canAddPageTemplate() =
        (pickTemplateFlow != PickTemplateFlow.CHANGE_TEMPLATE && pickTemplateFlow != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE)

    override fun getItemLayout(viewType: Int): Int = when (viewType) {
        3 -> R.layout.item_grid_template
        else -> super.getItemLayout(viewType)
    }

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is GridTemplate -> 3
        else -> super.getItemViewType(position)
    }

    override val sourceName: String
        get() = "${super.sourceName}_grids"

    /**
     * Returns null for any item that is not a GridTemplate.
     */
    override suspend fun getPreviewUri(view: View, position: Int, item: TemplateListEntry?): Uri? {
        if (item is GridTemplate) {
            val webView = view.findViewById<WebView>(R.id.wvTemplate)
            // Capture the full size of the WebView to create a bitmap
            val bitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)

            try {
                val canvas = Canvas(bitmap)

                // The white fill gives the PNG an opaque background wherever the page is
                // transparent.
                canvas.drawColor(Color.WHITE)

                // Wait until the shared WebView lock is free before drawing
                while (webMutex.isLocked) delay(10)

                // The draw runs while holding webMutex, so it never overlaps other holders of the
                // shared lock.
                webMutex.withLock { webView.draw(canvas) }

                // The PNG is written on the IO dispatcher and the file's URI is returned. PNG is
                // lossless, so the quality of 100 has no effect.
                return withContextCatching(ioDispatcher) {
                    val file = item.getSvgFile(getFormatOf(item)!!, true)
                    withContext(ioDispatcher) {
                        FileOutputStream(file).use { out ->
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                        }
                    }
                    file.fileUri
                }
            } finally {
                // Runs only after the write above has finished, when the pixels are no longer
                // needed.
                bitmap.recycle()
            }
        }

        return null
    }

    override fun createViewHolder(viewType: Int, v: View) =
        when (viewType) {
            3 -> GridViewHolder(v)
            else -> super.createViewHolder(viewType, v)
        }

    companion object
}

/**
 * Called from fetchItems on the IO dispatcher. The list and toast updates are made on the main
 * thread.
 */
private suspend fun loadItems(
    urlsVm: GridTemplates,
    refresh: Boolean
) {
    val items: List<TemplateListEntry>? = null
    if (items == null) {
        withContext(Dispatchers.Main) { urlsVm.onFetchFailed() }
        return
    }

    withContext(Dispatchers.Main) { urlsVm.applyFetchedItems(refresh = refresh, items = items) }
}

private fun GridTemplates.applyFetchedItems(
    refresh: Boolean,
    items: List<TemplateListEntry>
) {
    if (refresh) {
        setTemplates(items)
    } else {
        addTemplates(items)
    }

    refreshDone()
}

private fun GridTemplates.onFetchFailed() {
    // The placeholder appears only when the list is empty, so a failed append keeps the existing
    // items visible.
    if (isEmpty()) showPlaceholder()
    showErrorToast(R.string.could_not_fetch_templates)
    refreshDone()
}

/**
 * Copies the stream into svgCache under cacheDir, creating the folder if needed. It returns the
 * byte count from copyTo, and use closes the stream afterward.
 */
private suspend fun copyPlaceholderImage(imageStream: InputStream): Long =
    withContext(ioDispatcher) {
        imageStream.use {
            val dir = File(cacheDir, "svgCache").apply { mkdirs() }
            val file = File(dir, "imageplaceholder_no_text.png")

            withContext(ioDispatcher) {
                FileOutputStream(file).use { out -> imageStream.copyTo(out) }
            }
        }
    }

/**
 * Copies the bytes into svgFile, returns the number of bytes written, and closes the stream.
 */
private suspend fun writeSvgFromBytes(imageStream: ByteArrayInputStream, svgFile: File): Long =
    withContext(ioDispatcher) {
        imageStream.use {
            withContext(ioDispatcher) { FileOutputStream(svgFile).use { out -> imageStream.copyTo(out) } }
        }
    }
