/*
 * Extensions that build, tune and run Picasso requests. The load functions start a request and set
 * its priority; the RequestCreator extensions add fallbacks, cache bypass, sizing and delivery.
 * Cache invalidation is a per-path boolean in preferences. markInvalidated sets it, and
 * consumeInvalidated reads and clears it, so a later load skips the caches once.
 */
package com.dorderio.core.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.core.R
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getDisplayMetrics2
import com.dorderio.core.base.getDrawable
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.remove
import com.dorderio.core.base.appContext
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Picasso.Priority
import com.squareup.picasso.RequestCreator
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * Uses the same drawable while loading and on failure.
 */
inline fun RequestCreator.placeholderAndError(@DrawableRes drawableId: Int) = placeholder(drawableId).error(drawableId)

/**
 * With a null fallback, the request is returned unchanged. Otherwise the fallback is the
 * placeholder. The error image is the fallback itself, or a copy with a broken-image icon on it
 * when tinting is asked for and the fallback is a BitmapDrawable.
 */
fun RequestCreator.withBrokenImageFallback(brokenImageFallback: Drawable?, tintBrokenImageFallback: Boolean) =
    if (brokenImageFallback == null) this else {
        placeholder(brokenImageFallback).error(
                (if (tintBrokenImageFallback && brokenImageFallback is BitmapDrawable)
                    try {
                        // Draws the broken image icon centered over a copy of the fallback bitmap
                        brokenImageFallback.bitmap.copy(brokenImageFallback.bitmap.config ?: Bitmap.Config.ARGB_8888, true)
                            .let { bitmap ->
                                Canvas(bitmap).let { canvas ->
                                    getDrawable(R.drawable.ic_broken_image_gray_24dp, null).apply {
                                        val iconSize = dpToPx(24).toInt()
                                        // Centres the icon. Example: a 100×100 canvas and a 48 px
                                        // icon give bounds 26,26 to 74,74.
                                        setBounds(
                                                (canvas.width - iconSize) / 2, (canvas.height - iconSize) / 2,
                                                (canvas.width + iconSize) / 2, (canvas.height + iconSize) / 2
                                        )
                                    }.draw(canvas)

                                    BitmapDrawable(appContext().resources, bitmap)
                                }
                            }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown rather than logged, so it still propagates.
                        throw e
                    } catch (e: Throwable) {
                        // Any other failure yields null, and the elvis below falls back to the
                        // undecorated drawable.
                        logException(5, e)
                        null
                    } else null) ?: brokenImageFallback)
    }

/**
 * Loads on the IO dispatcher, tied to o's lifecycle scope when it has one. The result, null on
 * failure, is then handed to the callback inside uiThread.
 */
fun <T : Any> RequestCreator.fetch(o: T, callback: (T, Bitmap?) -> Unit) {
    launch(o, scope = o.lifecycleScopeOrNull, dispatcher = ioDispatcher) {
        // get() blocks until the bitmap is decoded, which is why this runs off the main thread.
        val bitmap = getBitmap()

        uiThread { callback(it, bitmap) }
    }
}

/**
 * Returns null instead of throwing for any failure except cancellation.
 */
fun RequestCreator.getBitmap() =
    try {
        get()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logException(5, e)
        null
    }

val picasso: Picasso get() = Picasso.get()

fun RequestCreator.withNoCache() = memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)

/**
 * Since the flag is consumed, only the first load after markInvalidated bypasses the caches.
 */
inline fun RequestCreator.withNoCacheIfInvalidated(path: String) = if (consumeInvalidated(path)) withNoCache() else this

fun <T : Any> RequestCreator.intoWithProgress(target: ImageView, progress: View, o: T, callback: (T, Boolean) -> Unit) =
        into(target, ProgressCallback(progress, o, callback))

fun <T> RequestCreator.intoWithCallback(target: ImageView, o: T, callback: (T, Boolean) -> Unit) =
        into(target, CallbackWrapper(o, callback))

fun markInvalidated(path: String) {
    prefs(null).putBoolean("MUST_INVALIDATE_$path", true)
}

/**
 * Marking a path twice before it is consumed still yields a single true.
 */
fun consumeInvalidated(path: String): Boolean =
    if (prefs(null).getBoolean("MUST_INVALIDATE_$path")) {
        prefs(null).remove("MUST_INVALIDATE_$path")
        true
    } else false

/**
 * An empty string becomes null because Picasso rejects an empty path. A null path gives a request
 * that only shows the placeholder.
 */
inline fun loadPath(path: String?, priority: Priority = Priority.NORMAL) =
        picasso.load(if (path.isNullOrEmpty()) null else path)
                .priority(priority)

inline fun loadResource(@DrawableRes resourceId: Int) = picasso.load(resourceId)
        .priority(Priority.HIGH)

inline fun loadUri(uri: Uri?) = picasso.load(uri)
        .priority(Priority.HIGH)

/**
 * The cast picks the Uri overload for a null file.
 */
inline fun loadFile(file: File?) =
        (if (file != null) picasso.load(file) else picasso.load(null as Uri?))
            .priority(Priority.HIGH)

fun RequestCreator.resizeTo(width: Float, height: Float) = resize(width.toInt(), height.toInt())

/**
 * Sizes images to one span cell. Example: vertical, width 1080, padding 20+20, spanCount 2 gives
 * width 520, and height is the full inner height minus heightOffset.
 */
fun RequestCreator.resizeForRecycler(
        recycler: Recycler<*>,
        rv: RecyclerView = recycler.recyclerView,
        widthOffset: Int = 0,
        heightOffset: Int = 0
): Point {
    // Layout managers other than these two give null, which is treated as vertical.
    val orientation = (recycler.layoutManager as? LinearLayoutManager)?.orientation ?: (recycler.layoutManager as? StaggeredGridLayoutManager)?.orientation
    val isHorizontal = orientation != null && orientation == LinearLayoutManager.HORIZONTAL

    val width = max(
            0,
            (if (isHorizontal)
                rv.width - rv.paddingLeft - rv.paddingRight
            else
                (rv.width - rv.paddingLeft - rv.paddingRight) / recycler.spanCount) - widthOffset
    )
    // Clamped at zero when padding or offsets exceed the view size.
    val height = max(
            0,
            if (isHorizontal)
                (rv.height - rv.paddingTop - rv.paddingBottom) / recycler.spanCount - heightOffset
            else
                rv.height - rv.paddingTop - rv.paddingBottom - heightOffset
    )

    // Picasso rejects a resize where both sizes are zero. When only one is zero, it keeps the
    // aspect ratio.
    if (width > 0 || height > 0)
        resize(width, height)
            .centerInside()

    // Returns the computed size even when no resize was applied.
    return Point(width, height)
}

/**
 * Fits the image inside the display's pixel size and returns that size.
 */
fun RequestCreator.resizeToScreen() =
        getDisplayMetrics2().let { dm ->
            val width = dm.widthPixels
            val height = dm.heightPixels

            resize(width, height)
                .centerInside()

            Point(width, height)
        }
