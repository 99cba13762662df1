/*
 * Holds a grid layout template backed by a JSON arrangement, with no fixed or base size of its
 * own. It maps a format and the arrangement to a file path under the cache directory, working on
 * the IO dispatcher.
 */
package com.dorderio.app.model

import com.dorderio.core.base.cacheDir
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

class GridTemplate(
    val joArrangement: JSONObject
) : Template() {

    @Transient
    override var size: Size? = null

    override fun getBaseSize(): Size? = null

    var order = 0

    /** The arrangement's photo slots, one entry per photo. */
    val photos: JSONObject get() = joArrangement

    override fun toString() = joArrangement.toString()

    // Cached file keyed by the format's dimensions and the arrangement's contents
    suspend fun getSvgFile(format: LayoutFormat, preview: Boolean) = withContext(ioDispatcher) {
        val cacheDir = File(cacheDir, "svgCache").also { it.mkdirs() }
        // The name changes with the width, height, unit or arrangement text. Only a path is
        // returned; nothing here writes the file.
        val fileHashCode = "grid_${format.width}_${format.height}_${format.unit}_${joArrangement.toString().hashCode()}"
        File(cacheDir, fileHashCode + if (preview) ".png" else ".svg")
    }

    companion object {
        val mutex = Mutex()
    }
}
