package com.dorderio.app.utilities

import com.pixplicity.sharp.Sharp
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** SVG read from [file]. */
class SvgFileSource(private val file: File) : Sharp() {
    override fun open(): InputStream = FileInputStream(file)
}

/** SVG read from a file, or given as its text. */
class SvgSource private constructor(private val opener: () -> InputStream) : Sharp() {
    constructor(file: File) : this({ FileInputStream(file) })
    constructor(svg: String) : this({ ByteArrayInputStream(svg.toByteArray()) })

    override fun open(): InputStream = opener()
}

/** The parsed SVG, or null when it can't be read or parsed. */
fun parseSvgOrNull(source: Sharp) = parseSvg(source)

fun loadSvgOrNull(source: Sharp) = parseSvg(source)

/** The parsed SVG of this source, or null when it can't be read or parsed (blocking: off the main thread). */
fun Sharp.loadSvgPicture() = parseSvg(this)
