/*
 * Loads one project page into an ImageView. When invoked without a placeholder, it shows the
 * progress view and launches work in the context's lifecycle scope. That work renders the page
 * into the cache file on the IO dispatcher. If the render gives a null result, it falls back to
 * displaying whatever the cache file already holds. The progress view is held weakly, so a cleared
 * reference skips every progress update.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.dorderio.app.model.Project
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.withContextCatching
import com.squareup.picasso.RequestCreator
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RenderIntoAction(
    private val progressRef: WeakReference<View>?,
    private val project: Project,
    private val inViewer: Boolean,
    private val page: Int,
    private val size: RenderSize,
    private val cache: File,
    private val target: ImageView,
    private val modification: (creator: RequestCreator, small: Boolean) -> Unit
) : (Context, Boolean) -> Unit {
    override fun invoke(activity: Context, placeholder: Boolean) {
        // A placeholder call hides the progress view and does no rendering. A non-placeholder call
        // shows the progress view and starts the render below.
        progressRef?.get()?.visibility = if (placeholder) View.GONE else View.VISIBLE

        if (!placeholder) getLifecycleScope(activity).launch {
            // withContextCatching returning null is treated as a failed render.
            if (withContextCatching(ioDispatcher) {
                    renderPageToFile(project, inViewer, activity, page, size, cache, progressRef, target, modification)
                } == null) {
                // Rendering failed, so only reload whatever is in the cache
                (null as Bitmap?).cacheAndReload()
            }
        }
    }

    /** Writes the bitmap, if any, to the cache file and then shows the cached page in the target. */
    private suspend fun Bitmap?.cacheAndReload() = withContextCatching(ioDispatcher) {
        val bitmap = this@cacheAndReload
        if (bitmap != null) {
            try {
                // Flatten the page onto a white background unless transparency is kept
                val bitmapWithBackground = if (keepTransparentBackground()) bitmap
                else Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config).also {
                    try {
                        Canvas(it).apply {
                            drawColor(Color.WHITE)
                            drawBitmap(bitmap, 0f, 0f, null)
                        }
                        bitmap.recycle()
                    } catch (t: Throwable) {
                        it.recycle()
                        throw t
                    }
                }

                try {
                    cache.parentFile?.mkdirs()
                    // The cache file must have a parent directory, because parentFile!! throws
                    // otherwise. The directories are created just before the write.
                    bitmapWithBackground.writeToFile(cache.name, cache.parentFile!!, quality = size.quality)
                } finally {
                    bitmapWithBackground.recycle()
                }
            } finally {
                bitmap.recycle()
            }
        }

        // The page is shown on the main dispatcher because showRenderedPage touches views.
        withContext(mainDispatcher) {
            showRenderedPage(progressRef, cache, target, modification)
        }
    }
}
