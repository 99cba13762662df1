/*
 * Renders one page of the project's PDF into a bitmap and passes it to cacheAndReload on the IO
 * dispatcher. The project mutex covers the whole sequence, and pdfRenderMutex is taken inside it
 * only around the render.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.dorderio.app.model.Project
import com.dorderio.core.util.ioDispatcher
import com.dorderio.app.utilities.useSuspending
import com.dorderio.core.util.withContextCatching
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

private suspend fun Project.renderIntoView(
        inViewer: Boolean,
        context: Context,
        page: Int,
        size: RenderSize,
        cache: File,
        progressRef: WeakReference<View>?,
        target: ImageView,
        modification: ((rc: RequestCreator, placeholder: Boolean) -> Unit)?
) {
    val file = File(getRawPdfPath())

    mutex.withLock {
        // The bitmap is null when the file is missing, when the viewer handles the page, or when
        // openPdfDocument gives null, and that null is still passed on below.
        val bitmap = run {
            // Pages shown in the viewer are not rendered locally when the viewer handles them
            if (!file.exists() || (usesPdfViewer() && inViewer))
                null
            else
                file.openPdfDocument(getRawPdfPassword())?.useSuspending {
                    val widthInPoints = pages[page].width.roundToInt()
                    val heightInPoints = pages[page].height.roundToInt()

                    val widthInPixels = size.measurePixelSize()
                    // This keeps the page's aspect ratio using integer division. For example, a
                    // 612 by 792 point page rendered 1000 pixels wide gives 792000 / 612 = 1294
                    // pixels high.
                    val heightInPixels = widthInPixels * heightInPoints / widthInPoints

                    // Render the page bitmap while holding the shared renderer lock
                    pdfRenderMutex.withLock {
                        renderBitmap(page, widthInPixels, heightInPixels)
                    }
                }
        }

        withContextCatching(ioDispatcher) {
            cacheAndReload(bitmap, cache, size, progressRef, target, modification)
        }
    }
}
