/*
 * Encodes the bitmap as PNG into the stream, closing the stream when done.
 */
package com.dorderio.app.fragments.template

import android.graphics.Bitmap
import java.io.FileOutputStream
import kotlin.io.use

private fun compressBitmapToFile(stream: FileOutputStream, bitmap: Bitmap) = stream.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream) }
