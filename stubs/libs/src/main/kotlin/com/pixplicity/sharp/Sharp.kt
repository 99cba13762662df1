// Stands in for Sharp, the SVG loader (com.pixplicity.sharp.Sharp): a source of SVG text that is parsed
// into a Picture (see SvgParser for what is drawn).
package com.pixplicity.sharp

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

abstract class Sharp {

    /** Opens the SVG text; the stream is closed after reading. */
    protected abstract fun open(): InputStream

    /** Reads and draws the SVG; throws [SvgParseException] when it can't be read or parsed. */
    fun getSharpPicture(): SharpPicture {
        val bytes = try {
            open().use { it.readBytes() }
        } catch (e: Exception) {
            throw SvgParseException("The SVG can't be read", e)
        }
        return SvgParser(bytes).parse()
    }

    companion object {
        @JvmStatic
        fun loadFile(file: File): Sharp = object : Sharp() {
            override fun open(): InputStream = FileInputStream(file)
        }
    }
}

class SvgParseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
