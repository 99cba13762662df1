package com.dorderio.core.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.RequestHandler
import com.squareup.picasso.Transformation
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.withContext

// ---- requests ----

@JvmName("picassoRequestOf")
fun picassoRequest(file: File): RequestCreator = loadFile(file)

fun File.picassoRequest(): RequestCreator = loadFile(this)

fun picassoRequest(url: String?, priority: Picasso.Priority = Picasso.Priority.NORMAL): RequestCreator = loadPath(url, priority)

/** A request that goes before the others. */
fun loadAsap(url: String?, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator = loadPath(url, priority)

/** The bitmap, loaded off the main thread; null when it cannot be loaded. */
suspend fun RequestCreator.awaitBitmap(): Bitmap? = withContext(ioDispatcher) { getBitmap() }

/** Fits the image to a cell of the recycler, less the padding on each side. */
fun RequestCreator.resizeForRecyclerWithDefaults(recycler: Recycler<*>, padding: Int = 0, verticalPadding: Int = padding) =
    resizeForRecycler(recycler, widthOffset = 2 * padding, heightOffset = 2 * verticalPadding)

/** Shows the drawable while loading and, when alsoOnError, on failure too. */
fun RequestCreator.withPlaceholder(drawable: Drawable?, alsoOnError: Boolean): RequestCreator {
    if (drawable == null) return this
    placeholder(drawable)
    if (alsoOnError) error(drawable)
    return this
}

fun RequestCreator.withPlaceholder(@DrawableRes drawableId: Int): RequestCreator = placeholderAndError(drawableId)

fun RequestCreator.setPlaceholder(drawable: Drawable?, alsoOnError: Boolean): RequestCreator = withPlaceholder(drawable, alsoOnError)

// ---- into a view, with a result ----

fun <T : Any> RequestCreator.into(target: ImageView, o: T, callback: (Boolean) -> Unit) =
    intoWithCallback(target, o) { _, success -> callback(success) }

fun <T : Any> RequestCreator.into(target: ImageView, progress: View, o: T, callback: (Boolean) -> Unit) =
    intoWithProgress(target, progress, o) { _, success -> callback(success) }

fun <T : Any> RequestCreator.loadInto(target: ImageView, o: T, callback: (Boolean) -> Unit) = into(target, o, callback)

@JvmName("loadIntoOf")
fun <T : Any> loadInto(creator: RequestCreator, target: ImageView, o: T, callback: (Boolean) -> Unit) =
    creator.into(target, o, callback)

/**
 * Loads into [target] once it is laid out with a size (at once if it already is), so that fit()
 * and resizing see the real size; [callback] gets the result while [o] is alive. Nothing for a
 * null view.
 */
fun <T : Any> RequestCreator.intoWhenReady(target: ImageView?, o: T, callback: (Boolean) -> Unit) {
    target?.onLaidOut { into(this, o, callback) }
}

/** Passes the result of a load to the callback with its owner. */
class CallbackWrapper<T>(private val o: T, private val callback: (T, Boolean) -> Unit) : Callback {
    override fun onSuccess() = callback(o, true)

    override fun onError(e: Exception?) {
        e?.let { logException(4, it) }
        callback(o, false)
    }
}

/** Hides the progress view when the load ends, then passes the result on. */
class ProgressCallback<T : Any>(
    private val progress: View,
    private val o: T,
    private val callback: (T, Boolean) -> Unit
) : Callback {
    override fun onSuccess() {
        progress.visibility = View.GONE
        callback(o, true)
    }

    override fun onError(e: Exception?) {
        progress.visibility = View.GONE
        e?.let { logException(4, it) }
        callback(o, false)
    }
}

// ---- transformations ----

/** Crops the image to a circle; the key keeps each owner's result apart in the cache. */
class KeyedTransformation(private val key: String) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val squared = Bitmap.createBitmap(source, x, y, size, size)
        val result = Bitmap.createBitmap(size, size, source.config ?: Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val r = size / 2f
        Canvas(result).drawCircle(r, r, r, paint)
        if (squared !== source) squared.recycle()
        source.recycle()
        return result
    }

    override fun key(): String = "circle_$key"
}

typealias CircleTransformation = KeyedTransformation

// ---- request handler ----

/**
 * Lets Picasso load what its downloader can't: "data:" URIs with Base64 images.
 */
class PicassoRequestHandler : RequestHandler() {
    override fun canHandleRequest(data: Request): Boolean = data.uri?.scheme == "data"

    override fun load(request: Request, networkPolicy: Int): Result? {
        val bytes = request.uri.toString().decodeBase64()
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return Result(bitmap, Picasso.LoadedFrom.DISK)
    }
}

/**
 * Loads into [target] while [placeholder] shows; the placeholder hides when the load ends, then
 * [callback] (if any) gets [callbackData] and whether it succeeded.
 */
fun <C> RequestCreator.intoWithPlaceholder(target: ImageView, placeholder: View, callbackData: C, callback: ((C, Boolean) -> Unit)?) {
    placeholder.visibility = View.VISIBLE
    into(target, object : Callback {
        override fun onSuccess() {
            placeholder.visibility = View.GONE
            callback?.invoke(callbackData, true)
        }

        override fun onError(e: Exception?) {
            placeholder.visibility = View.GONE
            e?.let { logException(4, it) }
            callback?.invoke(callbackData, false)
        }
    })
}

/** A request for an image the app keeps its own copy of: Picasso's disk cache doesn't store it. */
fun RequestCreator.prepareRemote(): RequestCreator = networkPolicy(NetworkPolicy.NO_STORE)
