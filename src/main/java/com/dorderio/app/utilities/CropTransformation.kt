package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.squareup.picasso.Transformation
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Crops an image to an area given as fractions of its size (or as a pixel [Rect]), then rotates it
 * by [rotation] degrees, scales it by [scaleX] / [scaleY] and flips it, before or after the crop
 * as [flipMode] says.
 */
class CropTransformation(
    private val left: Float,
    private val top: Float,
    private val width: Float,
    private val height: Float
) : Transformation {

    enum class FlipMode { BEFORE_CROP_AND_ROTATE, AFTER_CROP_AND_ROTATE }

    /** The crop area in pixels, when it was given so. */
    private var pixelArea: Rect? = null

    var rotation = 0f
    var scaleX = 1f
    var scaleY = 1f
    var flipHorizontally = false
    var flipVertically = false
    var flipMode = FlipMode.AFTER_CROP_AND_ROTATE

    /** The centred [width] x [height] part (fractions); 1, 1 keeps the whole image. */
    constructor(width: Float, height: Float) : this((1f - width) / 2f, (1f - height) / 2f, width, height)

    /** The area [left], [top], [width] x [height] in pixels of the image. */
    constructor(left: Int, top: Int, width: Int, height: Int) : this(0f, 0f, 1f, 1f) {
        pixelArea = Rect(left, top, left + width, top + height)
    }

    fun setFlips(horizontally: Boolean, vertically: Boolean, mode: FlipMode) {
        flipHorizontally = horizontally
        flipVertically = vertically
        flipMode = mode
    }

    override fun transform(source: Bitmap): Bitmap = crop(source, true)

    /** The transformed image; [recycleSource] recycles [source] when a new bitmap was made. */
    fun crop(source: Bitmap, recycleSource: Boolean): Bitmap {
        val flips = flipHorizontally || flipVertically
        val flipX = if (flipHorizontally) -1f else 1f
        val flipY = if (flipVertically) -1f else 1f

        val flipped = if (flips && flipMode == FlipMode.BEFORE_CROP_AND_ROTATE)
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, Matrix().apply { setScale(flipX, flipY) }, true)
        else
            source

        val area = (pixelArea?.let { Rect(it) } ?: Rect(
            (left * flipped.width).roundToInt(),
            (top * flipped.height).roundToInt(),
            ((left + width) * flipped.width).roundToInt(),
            ((top + height) * flipped.height).roundToInt()
        ))
        // Only the part inside the image can be cut out.
        if (!area.intersect(0, 0, flipped.width, flipped.height))
            area.set(0, 0, flipped.width, flipped.height)

        val matrix = Matrix()
        if (rotation != 0f) matrix.postRotate(rotation)
        val afterFlipX = if (flips && flipMode == FlipMode.AFTER_CROP_AND_ROTATE) flipX else 1f
        val afterFlipY = if (flips && flipMode == FlipMode.AFTER_CROP_AND_ROTATE) flipY else 1f
        matrix.postScale(scaleX * afterFlipX, scaleY * afterFlipY)

        val result = Bitmap.createBitmap(flipped, area.left, area.top, area.width(), area.height(), matrix, true)

        if (flipped !== source && flipped !== result) flipped.recycle()
        if (recycleSource && source !== result) source.recycle()
        return result
    }

    override fun key(): String =
        "crop($left,$top,$width,$height,$pixelArea,$rotation,$scaleX,$scaleY,$flipHorizontally,$flipVertically,$flipMode)"

    companion object {
        /** A value that can't be used for a rotation or scale (not a finite number). */
        fun isInvalid(value: Float): Boolean = value.isNaN() || value.isInfinite()

        /** A rotation too small to show (under a hundredth of a degree, in whole turns). */
        fun isNegligibleRotation(angle: Float): Boolean = isInvalid(angle) || abs(angle % 360f) < 0.01f || abs(angle % 360f) > 359.99f
    }
}
