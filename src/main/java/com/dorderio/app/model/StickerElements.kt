/*
 * Converts between editor stickers and their saved EditorElement form, in both directions.
 * updateElement and toElement copy a sticker's content, flip, rotation, scale, centre, timing and
 * opacity into an element. They divide scale by the host density and the centre by the host width
 * and height, so the element holds values that do not depend on the screen. convertToSticker and
 * restoreSticker go the other way: loadSticker picks a branch by element type, loads the typeface,
 * bitmap or SVG and builds the sticker. completeConversion then rebuilds the sticker's matrix from
 * the same StickerHost values and hands the result to the callback on the UI dispatcher.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import com.dorderio.app.activity.main.StickerViewEditorActivity
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.pingUrl as isUrlReachable
import com.dorderio.core.util.mimeTypeFromExtension
import com.dorderio.app.utilities.parseSvg
import com.dorderio.app.utilities.replaceImageSubPath as withDeviceFolder
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.core.base.bool
import com.dorderio.core.base.imageCacheDir
import com.dorderio.core.util.CPU
import com.dorderio.core.util.IO
import com.dorderio.core.util.UI
import com.dorderio.core.util.awaitBitmap
import com.dorderio.core.util.imageRequest
import com.dorderio.core.util.isOnlineUrl
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.lifecycleScopeOrNull
import com.dorderio.core.util.logException
import com.dorderio.core.util.picassoRequest
import com.dorderio.core.util.prepareRemote
import com.dorderio.core.util.withContextCatching
import com.dorderio.presentations.R
import com.squareup.picasso.Picasso
import com.dorderio.app.utilities.toClipBoundsDrawable
import com.dorderio.app.utilities.SvgFileSource
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.withContext

object StickerElements {

    // Converting Sticker to EditorElement

    interface StickerHost {
        /**
         * Sticker scale is divided by this when saved and multiplied by it when restored, e.g. a
         * sticker scale of 3 at density 3 is stored as 1.
         */
        val density: Float
        /**
         * Divides the saved x position and multiplies it back when restoring; height plays the
         * same role for y.
         */
        val width: Int
        val height: Int
    }

    /**
     * Builds an element without adding it to any list. For assets, the textSettings reference that
     * updateElement took from the text sticker is replaced with the result of its clone().
     */
    @JvmStatic
    fun toElement(sticker: Sticker, target: StickerHost, asset: Boolean): EditorElement =
        updateElement(sticker, target, null).apply {
            if (asset && type == ElementType.textSticker)
                textSettings = textSettings?.clone()
        }

    /**
     * Exhaustive when over the three drawable kinds, so a new DrawableSticker.Type value will not
     * compile until it is mapped here.
     */
    private fun elementTypeOf(type: DrawableSticker.Type) =
        when (type) {
            DrawableSticker.Type.IMAGE -> ElementType.imageSticker
            DrawableSticker.Type.ELEMENT -> ElementType.elementSticker
            DrawableSticker.Type.SVG -> ElementType.svgSticker
        }

    /**
     * If an element with the same [EditorElement.id] as the [sticker] already exists in [elements], it will be
     * updated, otherwise a new one is created and, if [elements] is given, inserted at its start. Either way its
     * properties are set from those of the [sticker].
     */
    @JvmStatic
    fun updateElement(sticker: Sticker, host: StickerHost, elements: ArrayList<EditorElement>?): EditorElement {
        // Matching is by id only and the first match wins; with a null list this is always null,
        // so a fresh element is built.
        val element = elements?.firstOrNull { it.id == sticker.id }

        val result = when (sticker) {
            is TextSticker ->
                (element ?: EditorElement(id = sticker.id, type = ElementType.textSticker)).apply {
                    text = sticker.text
                    fillColor = sticker.fillColor
                    textSettings = sticker.textSettings
                    size = Size(sticker.width, sticker.height)
                }
            is DrawableSticker -> {
                (element ?: EditorElement(id = sticker.id, type = elementTypeOf(sticker.type))).apply {
                    // Set again for a reused element, whose stored type may come from an earlier
                    // drawable kind.
                    type = elementTypeOf(sticker.type)
                    mediaId = ""

                    backgroundRemoved = sticker.media.backgroundRemoved
                    copyLicenseDataFrom(sticker.media)
                    url = sticker.media.fileUrl ?: sticker.media.url
                    thumbUrl = sticker.media.thumbUrl
                    sticker.cropRect?.let {
                        // Reuses the element's existing RectF when it has one; a sticker without a
                        // crop leaves any earlier cropArea in place.
                        cropArea = (cropArea ?: RectF()).apply { set(it) }
                    }
                    size = Size(sticker.media.size.currentWidth, sticker.media.size.currentHeight)

                    // For SVG stickers these colour and width fields carry the main fill colour,
                    // stroke colour and stroke width; the svgSticker branch of loadSticker reads
                    // them back the same way.
                    fillColor = sticker.mainFillColor
                    strokeColor = sticker.mainStrokeColor
                    strokeWidth = sticker.mainStrokeWidth
                    // Each vector fill becomes a shape element whose id is the fill index as text.
                    // Fill colour and opacity are recorded only when the fill has an original
                    // opacity, and stroke data only when it has an original stroke opacity;
                    // loadSticker reverses this by checking which colours are non-null.
                    vectorShapes = sticker.vectorFills?.map { vectorFill ->
                        EditorElement(id = vectorFill.index.toString(), type = ElementType.shape).apply {
                            vectorFill.originalOpacity?.let { fillOpacity ->
                                fillColor = vectorFill.color
                                opacity = fillOpacity
                            }
                            vectorFill.originalStrokeOpacity?.let { strokeAlpha ->
                                strokeColor = sticker.mainStrokeColor
                                strokeOpacity = strokeAlpha
                            }
                        }
                    }?.let(::ArrayList)

                    mediaId = sticker.media.mediaId
                    description = sticker.media.description
                    provider = sticker.media.provider
                    purchaseJson = sticker.media.purchaseJson
                    versions = sticker.media.versions
                    priceCode = sticker.media.priceCode
                }
            }
            else -> {
                // Other sticker kinds get type "error", which loadSticker's else branch later
                // turns into a null sticker.
                EditorElement(id = sticker.id, type = "error")
            }
        }

        result.locked = sticker.locked

        // Undo flip, but record it as part of the element
        result.flippedHorizontally = sticker.flippedHorizontally
        result.flippedVertically = sticker.flippedVertically
        // Flip mask: 1 for horizontal, 2 for vertical, 3 for both. Applying it here removes the
        // flip from the matrix, so rotation and centre are read from the unflipped sticker.
        if (sticker.flippedHorizontally || sticker.flippedVertically)
            Sticker.flip(
                sticker,
                (if (sticker.flippedHorizontally) 1 else 0) or
                (if (sticker.flippedVertically) 2 else 0)
            )

        result.rotation = sticker.rotation

        // Example: a sticker scale of 2.25 on a host of density 1.5 is stored as 1.5.
        result.scale = sticker.scale / host.density

        result.position = sticker.center
        // The centre was read while the sticker was unflipped; the same mask is applied again to
        // put the flip back into the matrix.
        if (sticker.flippedHorizontally || sticker.flippedVertically)
            Sticker.flip(
                sticker,
                (if (sticker.flippedHorizontally) 1 else 0) or
                (if (sticker.flippedVertically) 2 else 0)
            ) // Redo flip, recorded as part of the matrix
        // Normalises the centre to fractions of the host, e.g. (540, 960) on a 1080×1920 host
        // becomes (0.5, 0.5); completeConversion multiplies these back.
        result.position!!.x /= host.width.toFloat()
        result.position!!.y /= host.height.toFloat()

        result.startTime = sticker.startTime
        result.endTime = sticker.endTime
        result.fadeTime = sticker.fadeTime

        // Alpha in 0–255 becomes 0–1, e.g. 128 gives about 0.502.
        result.opacity = sticker.alpha / 255f

        // List bookkeeping happens only when a list was passed. The host goes to
        // updateApplicableActions as a Context, or as null if it is not one. Only new elements are
        // inserted, always at index 0.
        if (elements != null) {
            (host as? Context).let(result::updateApplicableActions)
            if (element == null)
                elements.add(0, result)
        }

        return result
    }

    // Converting EditorElement to Sticker

    /**
     * Applies the properties of the [element] to the [sticker], if any, then passes it to [onComplete] on the UI
     * dispatcher with [caller] as receiver.
     */
    @JvmStatic
    suspend fun <T : Context> completeConversion(
        caller: T,
        host: StickerHost?,
        context: T,
        element: EditorElement,
        onComplete: suspend T.(Sticker?) -> Unit,
        sticker: Sticker?
    ) {
        // With a null sticker nothing is applied, but onComplete still runs with null.
        if (sticker != null) withContextCatching(CPU) {
            // Without a host from either argument the properties are skipped, and onComplete still
            // runs below.
            val target = host ?: (context as? StickerHost) ?: return@withContextCatching

            sticker.id = element.id
            // Inverse of updateElement's alpha / 255, e.g. 0.5 × 255 = 127.5, which rounds to 128.
            sticker.setAlpha((element.opacity * 0xff).roundToInt())
            sticker.locked = element.locked

            sticker.flippedHorizontally = element.flippedHorizontally
            sticker.flippedVertically = element.flippedVertically
            sticker.startTime = element.startTime
            sticker.endTime = element.endTime
            sticker.fadeTime = element.fadeTime

            // The matrix is rebuilt in a fixed order. setScale replaces any earlier transform,
            // then come the flip, the rotation about the origin and finally the move to the saved
            // position.
            val matrix = sticker.matrix
            // Element scale times density, e.g. 1 at density 3 gives 3 in both axes.
            matrix.setScale(target.density * element.scale, target.density * element.scale)

            // The casts expect text elements to arrive as TextSticker and every other type as
            // DrawableSticker, which matches what loadSticker builds.
            if (element.type == ElementType.textSticker)
                (sticker as TextSticker).refresh()
            else {
                (sticker as DrawableSticker).cropRect = element.cropArea?.let {
                    // Float edges are truncated, e.g. a left edge of 10.7 becomes 10.
                    Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt())
                }

                sticker.invalidate<Any>()
            }

            // Uses the same flip mask as updateElement, applied after scaling and before rotation.
            if (sticker.flippedHorizontally || sticker.flippedVertically)
                Sticker.flip(
                    sticker,
                    (if (sticker.flippedHorizontally) 1 else 0) or
                    (if (sticker.flippedVertically) 2 else 0)
                )

            sticker.matrix.postRotate(element.rotation)
            // Positions are host fractions, e.g. 0.5 on a 1080-pixel-wide host gives a move of
            // 540.
            sticker.matrix.postTranslate(
                element.position!!.x * target.width,
                element.position!!.y * target.height
            )
        }

        // Runs whether or not a sticker was built or adjusted, on the UI dispatcher with caller as
        // receiver.
        withContext(UI) { onComplete(caller, sticker) }
    }

    /**
     * loadSticker runs on IO. When withContextCatching yields null, the conversion completes with
     * a null sticker, so then is still called.
     */
    suspend fun StickerViewEditorActivity.convertToSticker(
        element: EditorElement,
        then: suspend StickerViewEditorActivity.(Sticker?) -> Unit
    ) {

        withContextCatching(IO) {
            loadSticker(element, then)
        } ?: completeConversion(this, null, this, element, then, null)
    }

    /** Rebuilds the sticker of [element] for [host]; [then] runs on the UI dispatcher once it loaded. */
    suspend fun restoreSticker(host: StickerViewEditorActivity, element: EditorElement, then: suspend (Sticker) -> Unit) = host.convertToSticker(element) { sticker -> if (sticker != null) then(sticker) }

    /**
     * Picks a loader by element type. The image and SVG branches call completeConversion directly.
     * The text branch calls it later from the typeface callback, and unknown types complete with
     * null.
     */
    private suspend fun <T : Context> T.loadSticker(
        element: EditorElement,
        then: suspend T.(Sticker?) -> Unit
    ) {
        when (element.type) {
            ElementType.textSticker -> withContext(UI) {
                // Held weakly so the pending typeface callback does not keep the context alive; if
                // it is gone by then, nothing more happens and then is never called.
                val caller = WeakReference(this@loadSticker)
                with(element.textSettings!!) {
                    Fonts.loadTypeface(
                        this@loadSticker,
                        fontSettings.fontFamily,
                        fontSettings.fontName
                    ) { typeface ->
                        val context = caller.get() ?: return@loadTypeface
                        // With no lifecycle scope the sticker is never built and then is not
                        // called.
                        context.lifecycleScopeOrNull?.launchSafely {
                            // If construction fails the sticker is null, and completeConversion
                            // still receives it.
                            val sticker = withContextCatching(CPU) {
                                TextSticker(
                                    textSettings = element.textSettings!!,
                                    text = element.text!!,
                                    color = element.fillColor!!,
                                    stickerWidth = element.size!!.currentWidth.roundToInt(),
                                    stickerHeight = element.size!!.currentHeight.roundToInt()
                                )
                            }

                            if (sticker != null) {
                                with(sticker.textPaint) {
                                    this.typeface = typeface
                                }

                                // Called after the typeface is set, so the refresh works from the
                                // loaded typeface.
                                sticker.refresh()
                            }

                            caller.get()?.let {
                                completeConversion(it, null, it, element, then, sticker)
                            }
                        }
                    }

                }
            }
            ElementType.imageSticker,
            ElementType.elementSticker ->
            {
                // Where a downloaded copy of an online image is kept
                val cacheFile = element.url
                    ?.takeIf(String::isOnlineUrl)
                    ?.let { path ->
                        File(
                            imageCacheDir,
                            path.replace(
                                File.separatorChar,
                                '_'
                            ).replace(File.pathSeparatorChar, '-')
                        )
                    }

                // There are three cases. An existing cached copy is used. A URL that is not online
                // becomes a local file. An online URL without a cached copy gives null, which
                // sends loading to the remote path.
                val fileCheck = if (cacheFile != null && cacheFile.exists()) {
                    cacheFile
                } else if (cacheFile == null) {
                    // "file:" URLs go through URL.toURI to a File; any other non-online string is
                    // taken as a plain path.
                    val filePath = element.url
                        ?.takeIf { it.startsWith("file:") }
                        ?.let { File(URL(element.url).toURI()) }
                        ?: element.url
                            ?.takeUnless(String::isOnlineUrl)
                            ?.let { File(element.url!!) }

                    filePath
                } else {
                    null
                }

                // A device-specific remote address is derived only when no local file was found,
                // with a tablet or mobile segment chosen by the is_tablet resource.
                val remoteUrl = if (fileCheck == null)
                    element.url?.withDeviceFolder(
                        if (bool(R.bool.is_tablet)) "/tab/" else "/mobile/"
                    )
                else
                    null

                var image = if (fileCheck != null)
                    fileCheck.picassoRequest().awaitBitmap()
                else {
                    val request = remoteUrl.imageRequest(Picasso.Priority.HIGH)
                    request.prepareRemote()
                    request.awaitBitmap()
                }

                // The device specific image failed to load. If it doesn't exist, fall back to the original image.
                if (image == null && remoteUrl != null) {
                    // The fallback runs only when the device-specific address is unreachable; a
                    // reachable address that failed to load leaves image null.
                    val urlExists = isUrlReachable(remoteUrl)

                    if (!urlExists) try {
                        val request = element.url.imageRequest(Picasso.Priority.HIGH)
                        request.prepareRemote()
                        image = request.awaitBitmap()
                        if (image == null)
                            // Last resort: the thumbnail.
                            image = element.thumbUrl.imageRequest(Picasso.Priority.HIGH).awaitBitmap()
                    } catch (t: Throwable) {
                        // Cancellation is rethrown so the coroutine still stops; other errors are
                        // logged and the blank bitmap below is used.
                        if (t is CancellationException) throw t
                        logException(5, t)
                    }
                }

                // Local when a file was found; a downloaded image that is saved below is switched
                // to local too.
                val media = Media(
                    if (fileCheck != null)
                        Media.typeLocalUrl
                    else
                        Media.typeOnlineUrl
                )
                media.copyLicenseDataFrom(element)
                media.backgroundRemoved = element.backgroundRemoved
                if (fileCheck != null) {
                    media.url = fileCheck.path
                    media.fileUrl = fileCheck.path
                } else {
                    media.url = element.url
                    media.thumbUrl = element.thumbUrl
                    val bitmap = image
                    // Keep a local copy of the downloaded image
                    if (bitmap != null && cacheFile != null) try {
                        FileOutputStream(cacheFile).use {
                            // JPEG only when the cache file's extension maps to image/jpeg,
                            // otherwise PNG; Android ignores the quality value of 90 for PNG.
                            bitmap.compress(
                                if (mimeTypeFromExtension(cacheFile.extension) == "image/jpeg")
                                    Bitmap.CompressFormat.JPEG
                                else
                                    Bitmap.CompressFormat.PNG,
                                90,
                                it
                            )
                        }
                        // After a successful save the media points at the cached copy and drops
                        // the thumbnail. updateElement then stores this path as the element URL,
                        // which is not online, so the next load reads it as a plain file.
                        media.type = Media.typeLocalUrl
                        media.url = cacheFile.path
                        media.fileUrl = cacheFile.path
                        media.thumbUrl = null
                    } catch (t: Throwable) {
                        if (t is CancellationException) throw t
                        logException(5, t)
                    }
                }

                val loaded = image
                // Media size follows the loaded bitmap. Without one, a blank ARGB bitmap of the
                // element's size is used instead, at least 1×1 because Bitmap.createBitmap rejects
                // zero sizes; e.g. a width of 0.4 rounds to 0 and becomes 1.
                if (loaded != null) {
                    media.size = Size(loaded.width, loaded.height)
                } else if (element.size != null) {
                    // Blank placeholder of the element's size
                    image = Bitmap.createBitmap(
                        max(1, element.size!!.currentWidth.roundToInt()),
                        max(1, element.size!!.currentHeight.roundToInt()),
                        Bitmap.Config.ARGB_8888
                    )
                    media.size = element.size!!
                }

                // elementSticker maps to ELEMENT and imageSticker to IMAGE, the reverse of
                // elementTypeOf.
                val sticker = DrawableSticker(
                    drawable = BitmapDrawable(resources, image),
                    media = media,
                    type = if (element.type == ElementType.elementSticker)
                        DrawableSticker.Type.ELEMENT
                    else
                        DrawableSticker.Type.IMAGE
                )

                // The receiver serves as both caller and context here.
                completeConversion(this@loadSticker, null, this, element, then, sticker)
            }
            ElementType.svgSticker -> {
                // The SVG is read from the element URL as a file path; if parsing gives null, a
                // blank bitmap of the element's size is drawn instead.
                val svg = parseSvg(SvgFileSource(File(element.url!!)))
                val drawable = if (svg != null)
                    svg.toClipBoundsDrawable()
                else
                    BitmapDrawable(
                        resources,
                        Bitmap.createBitmap(
                            max(1, element.size!!.currentWidth.roundToInt()),
                            max(1, element.size!!.currentHeight.roundToInt()),
                            Bitmap.Config.ARGB_8888
                        )
                    )
                val sticker = DrawableSticker(
                    drawable = drawable,
                    media = Media(Media.typeAsset).also { media ->
                        media.fileUrl = element.url
                        if (element.size != null)
                            media.size = element.size!!
                    },
                    type = DrawableSticker.Type.SVG
                )

                // Restores the main colours and stroke width that updateElement stored in
                // fillColor, strokeColor and strokeWidth.
                sticker.mainFillColor = element.fillColor
                sticker.mainStrokeColor = element.strokeColor
                sticker.mainStrokeWidth = element.strokeWidth

                if (!element.vectorShapes.isNullOrEmpty()) {
                    sticker.vectorFills = ArrayList()

                    // Shape ids written by updateElement are fill indexes as text, so toInt
                    // recovers them. The colour defaults to "#000000", and each opacity is kept
                    // only when its matching colour is present.
                    element.vectorShapes!!.forEach { element ->
                        sticker.vectorFills!! += DrawableSticker.VectorFill(
                            index = element.id.toInt(),
                            color = element.fillColor ?: "#000000",
                            originalOpacity = element.opacity.takeIf { element.fillColor != null },
                            originalStrokeOpacity = element.strokeOpacity.takeIf { element.strokeColor != null }
                        )
                    }
                }

                completeConversion(this, null, this, element, then, sticker)
            }
            else -> completeConversion(this, null, this, element, then, null)
        }
    }
}
