/*
 * A sticker that draws an Android Drawable built from a Media's bitmap file, its online url or its
 * SVG text, with optional cropping. The companion loads drawables and rewrites SVG files off the
 * main thread. applyDrawable swaps in a new source drawable and rescales the matrix around the
 * sticker's center. It then calls invalidate, which derives width and height from cropRect or the
 * source and sets displayDrawable, the drawable that draw paints through the sticker matrix.
 * replaceMedia and applyDrawable lock on the sticker.
 */
package com.dorderio.app.widget.stickerView

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.ClipBoundsDrawable
import com.dorderio.app.utilities.CropTransformation
import com.dorderio.app.utilities.parseSvg
import com.dorderio.app.utilities.showError
import com.dorderio.core.base.resources
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isOnlineUrl
import com.squareup.picasso.Picasso
import java.io.IOException
import com.dorderio.core.util.launchSuspending
import com.dorderio.core.util.logException
import com.dorderio.core.util.readString
import com.dorderio.core.util.uiThread
import com.dorderio.app.utilities.useSuspending
import com.dorderio.app.utilities.toClipBoundsDrawable
import com.dorderio.app.utilities.SvgSource
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

class DrawableSticker(drawable: Drawable, media: Media, type: Type = Type.IMAGE) : Sticker() {

    /** A sticker of [media]'s image, read from its file or fetched from its url (call off the main thread). */
    constructor(media: Media, type: Type, addToCollection: Boolean) : this(loadDrawable(media, type), media, type) {
        this.addToCollection = addToCollection
    }

    companion object {

        private fun loadDrawable(media: Media, type: Type): Drawable {
            val path = media.fileUrl ?: media.url
            if (type == Type.SVG) {
                val source = media.svgString?.let { SvgSource(it) } ?: SvgSource(File(path!!))
                return parseSvg(source)!!.toClipBoundsDrawable()
            }
            val bitmap = if (path != null && !path.isOnlineUrl)
                BitmapFactory.decodeFile(path.removePrefix("file://"))
            else
                Picasso.get().load(path).get()
            return BitmapDrawable(resources!!, bitmap ?: throw IOException("Can't read $path"))
        }

        /**
         * Rewrites the SVG file of an SVG sticker with [modify] and reloads the sticker from it.
         */
        @JvmStatic
        fun modifySvg(
            sticker: DrawableSticker,
            view: StickerView,
            andDo: ((StickerView, String) -> Unit)? = null,
            temporary: Boolean = false,
            modify: (String) -> String
        ) {
            if (sticker.type == DrawableSticker.Type.SVG)
                // The read, edit and parse run on ioDispatcher in the view's scope. Only the andDo
                // callback and the redraw hop to the UI thread.
                view.launchSuspending(ioDispatcher) {
                    try {
                        val file = File(sticker.media.fileUrl!!)
                        val newSvg = modify(FileInputStream(file).readString())

                        // andDo receives the edited SVG text before anything is written, so it
                        // also runs for temporary edits.
                        if (andDo != null) uiThread {
                            andDo(it, newSvg)
                        }

                        // A temporary edit leaves the file unchanged. The next modifySvg reads the
                        // file again, so temporary edits do not build on each other.
                        if (!temporary) {
                            ByteArrayInputStream(newSvg.toByteArray()).useSuspending { bis ->
                                FileOutputStream(file).useSuspending { bis.copyTo(it) }
                            }
                        }

                        val image = parseSvg(SvgSource(newSvg))!!

                        // separateAxes is true, so a new SVG with a different aspect ratio is
                        // scaled per axis to keep the sticker's on-screen box.
                        sticker.applyDrawable(image.toClipBoundsDrawable(), true)

                        uiThread { it.invalidate() }
                    } catch (t: Throwable) {
                        // Cancellation is rethrown so that a cancelled job is not logged or shown
                        // as an error.
                        if (t is CancellationException) throw t

                        logException(6, t)

                        uiThread {
                            // If the view has no context, the error is not shown.
                            showError(it.context ?: return@uiThread)
                        }
                    }
                }
            }

    }

    data class VectorFill(
        val index: Int,
        val color: String = "#000000",
        val originalOpacity: Float? = 1f,
        val originalStrokeOpacity: Float? = null
    )

    var media: Media = media

    var type: Type = type

    var mainStrokeColor: String? = null

    /** Whether the media is also kept in the user's collection */
    var addToCollection = false

    /**
     * Fills of the vector, by index.
     */
    var vectorFills: MutableList<VectorFill>? = null
    var mainFillColor: String? = null

    var mainStrokeWidth: Float? = null

    /**
     * Area of the source drawable that is displayed, applied by [invalidate].
     */
    var cropRect: Rect? = null

    enum class Type {
        IMAGE,
        ELEMENT,
        SVG;
    }

    /**
     * Drawable that is drawn: the source drawable, or a cropped copy of it.
     */
    var displayDrawable: Drawable? = drawable
    /**
     * The uncropped drawable. invalidate derives displayDrawable from it, and release clears both.
     */
    var sourceDrawable: Drawable? = drawable

    init {
        width = drawable.intrinsicWidth
        height = drawable.intrinsicHeight
    }

    override fun release() {
        sourceDrawable = null
        displayDrawable = null
    }

    /**
     * The bounds are resized to width by height while keeping their left and top. The canvas is
     * then shifted by minus left and minus top, so the drawable's corner lands at the sticker's
     * origin in matrix space.
     */
    override fun draw(canvas: Canvas) {
        val drawable = displayDrawable ?: return

        canvas.save()
        canvas.concat(matrix)
        val bounds = drawable.bounds
        bounds.right = bounds.left + width
        bounds.bottom = bounds.top + height
        drawable.bounds = bounds
        canvas.translate(
            -drawable.bounds.left.toFloat(),
            -drawable.bounds.top.toFloat()
        )
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getAlpha() = alpha

    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
        // For example, alpha 255 with opacity 0.5 gives 127.5, which rounds to 128. Both drawables
        // must be non-null here.
        val opacityMod = alpha * opacity

        sourceDrawable!!.alpha = opacityMod.roundToInt()
        displayDrawable!!.alpha = opacityMod.roundToInt()
    }

    fun <T : Any> invalidate(view: T? = null, andDo: ((T) -> Unit)? = null) {
        val cropRect = cropRect

        // The crop size wins, then the source's intrinsic size, then the media size. For example,
        // cropRect (10, 20, 110, 70) gives a width of 100 and a height of 50.
        width = cropRect?.width() ?: sourceDrawable?.intrinsicWidth ?: media.size.width.toInt()
        height = cropRect?.height() ?: sourceDrawable?.intrinsicHeight ?: media.size.height.toInt()

        // Bitmaps are cut into a new BitmapDrawable. Other drawables are shown whole, and a
        // ClipBoundsDrawable is clipped in place instead.
        if (cropRect != null && sourceDrawable is BitmapDrawable) {
            val crop = {
                val bitmap = (sourceDrawable as BitmapDrawable).bitmap
                val res = resources!!

                displayDrawable = BitmapDrawable(
                    res,
                    CropTransformation(cropRect.left, cropRect.top, cropRect.width(), cropRect.height()).crop(bitmap, false)
                )

                displayDrawable!!.alpha = (alpha * opacity).roundToInt()
            }

            // Without both a view and a callback, the crop runs synchronously on the caller's
            // thread. Otherwise it runs in the view's scope, and andDo follows on the UI thread.
            if (view == null || andDo == null) {
                crop()
            } else {
                view.launchSuspending {
                    crop()
                    uiThread { andDo(it) }
                }
            }
        } else {
            (sourceDrawable as? ClipBoundsDrawable)?.let {
                if (cropRect == null)
                    it.clipRect = null
                else
                    it.clipRect?.set(cropRect) ?: run { it.clipRect = RectF(cropRect) }
                it.invalidateSelf()
            }

            // In this branch, display and source are the same object, so alpha set on one shows on
            // the other.
            displayDrawable = sourceDrawable

            if (view != null && andDo != null)
                andDo(view)
        }
    }

    /** Shows the media again with the current [cropRect]; [callback] tells whether that worked. */
    fun reload(context: Context, callback: (Boolean) -> Unit) {
        val success = try {
            // The drawable is reloaded only after release, and loading may block on disk or
            // network.
            if (sourceDrawable == null) sourceDrawable = loadDrawable(media, type)
            invalidate<Any>()
            true
        } catch (t: Throwable) {
            logException(5, t)
            false
        }
        callback(success)
    }

    /**
     * The fill and stroke settings are cleared because they described the previous media.
     */
    fun replaceMedia(drawable: Drawable, media: Media, type: Type) = synchronized(this@DrawableSticker) {
        this.media = media
        this.type = type
        vectorFills = null
        mainFillColor = null
        mainStrokeColor = null
        mainStrokeWidth = null
        applyDrawable(drawable, false)
    }

    fun applyDrawable(x: Drawable, separateAxes: Boolean) = synchronized(this@DrawableSticker) {
        // The scale is the old size divided by the new size. For example, an old width of 200 and
        // a new width of 100 give a scaleX of 2, so the matrix doubles around the center and the
        // sticker keeps its on-screen size.
        val oldBounds = x.intrinsicWidth to x.intrinsicHeight

        val sx = oldBounds.first.toFloat()
        val sy = oldBounds.second.toFloat()

        // After release, the old size falls back to the media's recorded size.
        val oldWidth = (sourceDrawable?.intrinsicWidth ?: media.size.width).toFloat()
        val oldHeight = (sourceDrawable?.intrinsicHeight ?: media.size.height).toFloat()

        val newWidth = sx
        val newHeight = sy

        val scaleX = oldWidth / newWidth
        // Unless separateAxes is set, y reuses the x factor, which keeps the aspect ratio.
        val scaleY = if (separateAxes) oldHeight / newHeight else scaleX

        val center = centerPoint()

        matrix.postScale(scaleX, scaleY, center.x, center.y)

        sourceDrawable = x
        x.alpha = (alpha * opacity).roundToInt()

        // This writes into the shared media.size object in place.
        media.size.width = newWidth
        media.size.height = newHeight

        // The crop is mapped into the new drawable's pixels. For example, (0, 0, 200, 100) with a
        // scale of 2 becomes (0, 0, 100, 50).
        cropRect?.let {
            it.set(
                (it.left / scaleX).toInt(),
                (it.top / scaleY).toInt(),
                (it.right / scaleX).toInt(),
                (it.bottom / scaleY).toInt()
            )
        }

        // invalidate recomputes width and height from the new source or the rescaled crop.
        invalidate<Any>()
    }
}
