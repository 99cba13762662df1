/*
 * Copies all input bytes to the file stream and closes only the input.
 */
package com.dorderio.app.fragments.template

import java.io.FileOutputStream
import java.io.InputStream
import kotlin.io.copyTo
import kotlin.io.use

private fun copyStreamToFile(input: InputStream, fos: FileOutputStream) = input.use {
  input.copyTo(fos)
}
