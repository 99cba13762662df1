package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.dorderio.app.model.PrintProduct
import com.squareup.picasso.Transformation

/**
 * Shows a page preview of a product printed onto an object (PrintProduct.overlayPreviewsOverBackground:
 * T-shirt, bag) as it sits on the product: the design, scaled down to the print area, over a plain
 * product-coloured background of the same size as the preview. The app has no product photos, so
 * the background is a plain light shape (placeholder art). [pageIndex] and [thumb] tell previews of
 * different pages and sizes apart in Picasso's cache.
 */
class T_shirtTransformation(
    private val product: PrintProduct,
    private val pageIndex: Int,
    private val thumb: Boolean
) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE)

        val w = source.width.toFloat()
        val h = source.height.toFloat()
        // The product's shape: a rounded light grey body filling most of the preview.
        canvas.drawRoundRect(
            RectF(w * 0.1f, h * 0.05f, w * 0.9f, h * 0.95f), w * 0.08f, w * 0.08f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE0E0E0.toInt() }
        )
        // The print area: half the width, centred, in the upper part of the body.
        val printWidth = w * 0.5f
        val printHeight = printWidth * h / w
        val left = (w - printWidth) / 2f
        val top = h * 0.2f
        canvas.drawBitmap(source, null, RectF(left, top, left + printWidth, top + printHeight), Paint(Paint.FILTER_BITMAP_FLAG))

        source.recycle()
        return result
    }

    override fun key(): String = "product(${product.type},$pageIndex,$thumb)"
}
