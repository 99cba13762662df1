/*
 * Draws the editor WebView over the editor background colour into a bitmap, crops a centred region
 * sized by fitting the page size to the bitmap, and saves it with savePreview on the IO
 * dispatcher. The WebView is drawn only while holding webMutex, after polling until the lock is
 * free. Both bitmaps are recycled in finally blocks.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.fitSize
import com.dorderio.core.base.getColorRes
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.webMutex
import com.dorderio.presentations.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun DesignEditorActivity.renderPreview() {
    delay(100)
    // Throws if no project is loaded.
    val project = project!!
    // currentPage is treated as 1-based.
    val page = project.pages[currentPage - 1]
    // Without a WebView, a 1 by 1 bitmap is used.
    val w = editorWebView?.width ?: 1
    val h = editorWebView?.height ?: 1
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    try {
        val canvas = Canvas(bitmap)
        canvas.drawColor(getColorRes(R.color.editor_background, this))

        // Wait until pending web calls release the lock before drawing the editor view
        while (webMutex.isLocked)
            delay(10)

        webMutex.withLock {
            editorWebView?.draw(canvas)
        }

        val pageSize = Size(page.width, page.height)
        val bitmapSize = Size(bitmap.width.toFloat(), bitmap.height.toFloat())
        val fittedSize = pageSize.fitSize(bitmapSize)
        // The crop is centred: a 1000-wide bitmap with an 800-wide fitted size gives a left offset
        // of (1000 - 800) / 2 = 100.
        val trimmedBitmap = Bitmap.createBitmap(bitmap, ((bitmap.width - fittedSize.width) / 2).toInt(), ((bitmap.height - fittedSize.height) / 2).toInt(), fittedSize.width.toInt(), fittedSize.height.toInt())

        try {
            // createBitmap can return the source itself when the crop covers it whole, so the
            // original is recycled early only when a new bitmap was made.
            if (trimmedBitmap != bitmap)
                bitmap.recycle()

            withContext(ioDispatcher) {
                savePreview(page, trimmedBitmap)
            }
        } finally {
            trimmedBitmap.recycle()
        }
    } finally {
        bitmap.recycle()
    }
}
