/*
 * Copies all of input into output and closes input, returning the number of bytes copied; output
 * is left open.
 */
package com.dorderio.app.network

import java.io.FileOutputStream
import java.io.InputStream

class StreamCopier(
    private val input: InputStream,
    private val output: FileOutputStream
) {
    operator fun invoke() = input.use {
        it.copyTo(output)
    }
}
