package com.dorderio.app.network

import com.dorderio.core.util.ioDispatcher
import com.dorderio.app.utilities.useSuspending
import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.io.copyTo
import kotlinx.coroutines.withContext

/**
 * Closes fos when the block ends or throws, so the caller must not reuse the stream. The SVG is
 * written as UTF-8 bytes, the default for toByteArray.
 */
suspend fun writeSvg(fos: FileOutputStream, svg: String) =
    fos.useSuspending {
        // Convert the SVG string to an InputStream
        val inputStream: InputStream = ByteArrayInputStream(svg.toByteArray())
        // Copy the data from the InputStream to the OutputStream
        withContext(ioDispatcher) {
            inputStream.useSuspending {
                // copyTo blocks, which is why it runs on ioDispatcher. It returns the byte count,
                // which becomes the function's result.
                inputStream.copyTo(fos)
            }
        }
    }
