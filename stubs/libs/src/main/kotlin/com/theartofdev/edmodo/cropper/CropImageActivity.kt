// Stands in for the image cropper's screen (com.theartofdev.edmodo.cropper.CropImageActivity): shows the
// image from CropImage.activity(uri) in a CropImageView; the crop button returns RESULT_OK with a
// CropImage.ActivityResult (crop and whole image in image pixels) under "CROP_IMAGE_EXTRA_RESULT", Cancel or
// Back returns RESULT_CANCELED, and so does an image that can't be read. It reports the crop area only and
// writes no cropped bitmap, so the requested output size is kept but not used; auto zoom is not done.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout

class CropImageActivity : Activity() {

    private lateinit var cropView: CropImageView
    private var source: Uri? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE)
        val options = intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS) ?: Bundle()

        cropView = CropImageView(this).apply {
            minWindowWidth = options.getInt(CropImage.OPTION_MIN_WIDTH, minWindowWidth)
            minWindowHeight = options.getInt(CropImage.OPTION_MIN_HEIGHT, minWindowHeight)
        }
        val cancel = Button(this).apply {
            setText(android.R.string.cancel)
            setOnClickListener { finishWith(RESULT_CANCELED, null) }
        }
        val crop = Button(this).apply {
            text = options.getCharSequence(CropImage.OPTION_CROP_TITLE) ?: getText(android.R.string.ok)
            isEnabled = false
            setOnClickListener { returnCrop() }
        }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            addView(cancel)
            addView(crop)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(cropView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })

        val initialWindow: Rect? = savedInstanceState?.getParcelable(STATE_WINDOW)
            ?: options.getParcelable(CropImage.OPTION_INITIAL_WINDOW)
        val uri = source
        if (uri == null) {
            // With no source this stub cancels at once, while the library opens its own image
            // picker when no source image is given.
            finishWith(RESULT_CANCELED, null)
            return
        }
        Thread {
            val loaded = try {
                load(uri)
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (loaded == null) {
                    // A failed load gives RESULT_CANCELED with no data here; the library instead
                    // returns its error result code (CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) with
                    // the exception in the result.
                    finishWith(RESULT_CANCELED, null)
                } else {
                    cropView.setImage(loaded.first, loaded.second.width(), loaded.second.height(), initialWindow)
                    crop.isEnabled = true
                }
            }
        }.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cropView.cropRect?.let { outState.putParcelable(STATE_WINDOW, it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finishWith(RESULT_CANCELED, null)
    }

    private fun returnCrop() {
        val result = CropImage.ActivityResult(source, cropView.cropRect, cropView.wholeImageRect)
        finishWith(RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result))
    }

    private fun finishWith(resultCode: Int, data: Intent?) {
        setResult(resultCode, data)
        finish()
    }

    /** The image, scaled down to at most [MAX_SIDE] pixels a side, and its full size. */
    private fun load(uri: Uri): Pair<Bitmap, Rect>? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } ?: return null
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) sample *= 2
        val bitmap = contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        return bitmap to Rect(0, 0, bounds.outWidth, bounds.outHeight)
    }

    private companion object {
        const val MAX_SIDE = 2048
        const val STATE_WINDOW = "cropWindow"
    }
}
