package com.dorderio.app.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * An icon of [size] px square loaded from the image at [file] (a URL), with rounded corners and
 * tinted with [colorFilter]. Until the image arrives, or when it fails, it shows [fallbackResId]
 * (-1: nothing). Meant for a view's icon slot: the view redraws once the image is in.
 */
fun Context.UrlIconDrawable(
    file: String,
    @DrawableRes fallbackResId: Int,
    size: Float,
    @ColorInt colorFilter: Int,
    cornerRadius: Float
): Drawable = UrlIcon(this, file, fallbackResId, size.toInt(), colorFilter, cornerRadius)

private class UrlIcon(
    private val context: Context,
    file: String,
    @DrawableRes fallbackResId: Int,
    private val size: Int,
    @ColorInt color: Int,
    private val cornerRadius: Float
) : Drawable(), Target {

    private val tint: ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    private val fallback: Drawable? = if (fallbackResId == -1) null else ContextCompat.getDrawable(context, fallbackResId)?.mutate()
    private var image: RoundedBitmapDrawable? = null
    private var alphaValue = 255

    init {
        setBounds(0, 0, size, size)
        // Picasso keeps targets weakly; the view holding this drawable keeps it alive.
        Picasso.get().load(file).resize(size, size).centerInside().into(this)
    }

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        image = RoundedBitmapDrawableFactory.create(context.resources, bitmap).apply {
            cornerRadius = this@UrlIcon.cornerRadius
            setAntiAlias(true)
        }
        invalidateSelf()
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) = invalidateSelf()

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

    override fun draw(canvas: Canvas) {
        val shown: Drawable = image ?: fallback ?: return
        shown.bounds = bounds
        shown.alpha = alphaValue
        shown.colorFilter = tint
        shown.draw(canvas)
    }

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
