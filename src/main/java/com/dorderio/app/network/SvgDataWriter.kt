/*
 * Turns an API result's SVG content into SvgData through prepareSvg, then writes that data's input
 * stream into the file stream on the IO dispatcher. Because of use, the stream is closed
 * afterwards, even when preparation or copying throws.
 */
package com.dorderio.app.network

import android.util.LongSparseArray
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.app.utilities.prepareSvg
import com.dorderio.core.util.ioDispatcher
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SvgDataWriter(
    private val stream: FileOutputStream,
    private val result: ApiResult<*>,
    private val svgFontsCssFile: File,
    private val id: Long,
    private val project: Project,
    private val format: Format,
    private val usedFonts: Map<Pair<String, String>, String>,
    private val usedFontsById: Map<*, *>,
    private val imageUrlReplacement: LongSparseArray<String>?,
    private val quality: String,
    private val transparent: Boolean
) {
    /**
     * result.result must be a JSONObject with a content string, or the cast or getString throws.
     */
    suspend operator fun invoke(): SvgData = stream.use {
        // Every non-PDF format passes true for the format flag; the quality flag is true only when
        // quality equals that format's highQuality.
        prepareSvg(
                (result.result as JSONObject).getString("content"),
                svgFontsCssFile,
                id,
                project.encodedId,
                project.updatedAt,
                format != Format.PDF,
                usedFonts,
                usedFontsById,
                imageUrlReplacement,
                quality == format.highQuality,
                transparent
            ).also {
                // The copy runs on the IO dispatcher, and also hands back the same SvgData once
                // the copy is done.
                withContext(ioDispatcher) {
                    StreamCopier(it.inputStream, stream)()
                }
            }
    }
}
