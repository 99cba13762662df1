/*
 * Imports a zip of generated SVG templates. Each entry name yields a numeric id. The entry's SVG
 * is prepared with the template folder's fonts.css and saved as "<id>.svg". That id's template is
 * either reused from the current list or cloned from its last item. The collected list and the
 * entry count then go to finishGeneration on the UI thread.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.utilities.prepareSvg
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.readEntryAsString
import com.dorderio.core.util.toJson
import com.dorderio.core.util.uiThread
import com.dorderio.app.utilities.useSuspending
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream

suspend fun ZipInputStream.importGeneratedTemplates(templates: GeneratedTemplates, doAsync: AsyncContext, refresh: Boolean, limit: Int) {
    useSuspending {
        val lastItems = templates.items.filterIsInstance<RestrictedTemplate>()
        val newItems = ArrayList<RestrictedTemplate>()
        var n = 0

        while (true) {
            // A null entry ends the loop. For an entry named "a/x_12.svg", the text after '/'
            // minus its first character is "_12.svg".
            val n1 = nextEntry?.name?.substringAfter('/')?.substring(1) ?: break

            // Counts every entry, including ones later skipped for a bad id.
            n++

            val id = try {
                // "_12.svg" becomes "12" and then 12L; non-numeric text throws and gives a null
                // id.
                n1.substringAfter('_').substringBeforeLast('.').removePrefix("_").removeSuffix(".").toLong()
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not logged and swallowed like a parse
                // failure.
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }

            if (id != null && templates.isInEditor) {
                newItems += templates.restrictedTemplate!!
                FileOutputStream(File(RestrictedTemplate.dir(), "$id.svg")).useSuspending { fileOutputStream ->
                    val svg = this@importGeneratedTemplates.readEntryAsString()
                    prepareSvg(svg, File(RestrictedTemplate.dir(), "fonts.css"), id, null, null, false, null, null, null, true, false)
                        .toInputStream()
                        .useSuspending { it.copyTo(fileOutputStream) }
                }
                continue
            }

            // Reuse a matching existing template, or clone the last one under the new id
            val t = id?.let {
                lastItems.find { t -> t.id == id }
                    ?: (toJson(lastItems.last()).fromJsonOrNull<RestrictedTemplate>()?.apply {
                        assignId(id)
                        invalidate()
                    })
            } ?: continue

            newItems += t

            FileOutputStream(File(RestrictedTemplate.dir(), "$id.svg")).useSuspending { fileOutputStream ->
                val svg = this@importGeneratedTemplates.readEntryAsString()
                prepareSvg(svg, File(RestrictedTemplate.dir(), "fonts.css"), id, null, null, false, null, null, null, true, false)
                    .toInputStream()
                    .useSuspending { it.copyTo(fileOutputStream) }
            }
        }

        doAsync.uiThread {
            // n is the number of entries read, not the size of newItems.
            finishGeneration(refresh, n, limit, newItems)
        }
    }
}
