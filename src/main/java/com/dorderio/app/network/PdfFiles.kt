package com.dorderio.app.network

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import com.dorderio.app.utilities.clearPdfData
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.toPixels
import com.dorderio.core.base.appContext
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.closeConnection
import com.dorderio.core.util.logException
import com.dorderio.core.util.unmask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection

// The PDF file helpers the upload and merge services use: page count, a copy without the password,
// a flattened copy (android.graphics.pdf: PdfRenderer reads, PdfDocument writes), the cached
// upload data, and the pings of the merge.

/** Resolution the pages of a flattened copy are drawn at (PDF sizes are in points, 72 per inch). */
private const val FLATTEN_DPI = 150f

/** Opens this file for reading with [password] (none when empty); throws SecurityException when the password is missing or wrong. */
internal fun File.openPdf(password: String?): PdfRenderer {
    val descriptor = ParcelFileDescriptor.open(this, ParcelFileDescriptor.MODE_READ_ONLY)
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !password.isNullOrEmpty())
            PdfRenderer(descriptor, LoadParams.Builder().setPassword(password).build())
        else
            PdfRenderer(descriptor)
    } catch (t: Throwable) {
        descriptor.close()
        throw t
    }
}

/** A new file for a copy of [source] named with [suffix], in the app's cache. */
private fun copyFileFor(source: File, suffix: String): File =
    File(File(appContext().cacheDir, "pdf").apply { mkdirs() }, source.nameWithoutExtension + suffix + ".pdf")

/**
 * The number of pages of this PDF opened with [password] (by default the one the user gave for
 * this file), or an error code: -1 the password is missing or wrong, -2 the file cannot be read,
 * -3 an XFA form (Adobe LiveCycle Forms Designer), which cannot be processed.
 */
fun File.getPageCount(password: String? = unmask(getUserPreferences().getString("prefsKeyPdfPasswordForPath_$path", null))): Int = try {
    openPdf(password).use { pdf ->
        val isXfa = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                pdf.pdfFormType.let { it == PdfRenderer.PDF_FORM_TYPE_XFA_FULL || it == PdfRenderer.PDF_FORM_TYPE_XFA_FOREGROUND }
        if (isXfa) -3 else pdf.pageCount
    }
} catch (e: SecurityException) {
    -1
} catch (e: IOException) {
    logException(5, e)
    -2
}

/**
 * A copy of this PDF without its [password], or the file itself when it has none; null when it
 * cannot be opened with the password (or the device cannot remove a password: before Android 15).
 */
fun File.copyWithoutPassword(context: Context, password: String, url: String?, prefs: SharedPreferences): File? {
    if (password.isEmpty())
        return this
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
        return null

    return try {
        val copy = File(File(context.cacheDir, "pdf").apply { mkdirs() }, "$nameWithoutExtension-unlocked.pdf")
        openPdf(password).use { pdf ->
            ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE).use {
                pdf.write(it, true)
            }
        }
        copy
    } catch (e: SecurityException) {
        null
    } catch (e: IOException) {
        logException(5, e)
        null
    }
}

/**
 * The PDF to upload for [file]: with [flatten] and form fields in it a copy whose pages are drawn
 * as they look (the fields become part of the page), otherwise the file without its [password]
 * (see [copyWithoutPassword]), its text and fonts kept. Null when the file is missing or cannot be opened.
 */
fun flattenPdf(file: File?, password: String, flatten: Boolean, forConversion: Boolean, prefs: SharedPreferences): File? {
    file ?: return null
    if (!flatten || !file.hasFormFields(password))
        return file.copyWithoutPassword(appContext(), password, null, prefs)

    return try {
        val copy = copyFileFor(file, "-flattened")
        val document = PdfDocument()
        try {
            file.openPdf(password).use { pdf ->
                for (index in 0 until pdf.pageCount) {
                    pdf.openPage(index).use { page ->
                        val scale = FLATTEN_DPI / 72f
                        val bitmap = Bitmap.createBitmap((page.width * scale).toInt().coerceAtLeast(1), (page.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)

                        val target = document.startPage(PdfDocument.PageInfo.Builder(page.width, page.height, index + 1).create())
                        target.canvas.drawBitmap(bitmap, null, Rect(0, 0, page.width, page.height), null)
                        document.finishPage(target)
                        bitmap.recycle()
                    }
                }
            }
            copy.outputStream().use { document.writeTo(it) }
        } finally {
            document.close()
        }
        copy
    } catch (e: SecurityException) {
        null
    } catch (e: IOException) {
        logException(5, e)
        null
    }
}

/** Whether this PDF has form fields, which a flattened copy draws into its pages (false when it cannot be read). */
private fun File.hasFormFields(password: String): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && try {
    openPdf(password).use { it.pdfFormType != PdfRenderer.PDF_FORM_TYPE_NONE }
} catch (e: SecurityException) {
    false
} catch (e: IOException) {
    false
}

/** Drops the cached PDF of this url or path: its file and everything stored for it (clearPdfData). */
fun String.removeFromCache() = clearPdfData(this)

/** Processing of uploaded PDFs (converting them on the server) comes with the PDF tools. */
fun isPdfProcessingEnabled(): Boolean = isPresentationsUnlocked

/** Runs the handling of a PDF intent on [service]. */
suspend fun <T : NotificationService> runPdfIntent(service: T, block: suspend (T) -> Unit) = block(service)

/** [value] given in this unit as pixels (at 96 pixels per inch), the unit requests are sent in. */
fun String.valueInDefaultUnits(value: Float): Float = toPixels(this, value, 96f)

/**
 * Pings [url] once in [scope]; [block] gets the url when the server no longer has it (a reupload
 * of it is throttled), else null. [caller] names the caller in the log.
 */
fun pingForExistingLinkInScope(url: String, scope: CoroutineScope, caller: String, block: suspend (String?) -> Unit) {
    scope.launch {
        val (connection, code) = ping(url, tag = caller)
        connection?.closeConnection()
        block(url.takeIf { code != HttpURLConnection.HTTP_OK })
    }
}

/**
 * Pings [url], a link still being generated, in up to four tries (pingForLinkThatIsGenerating's
 * recovering form); while the servers are busy, the notification of [notificationId] tells so.
 * [completion] gets whether the link became available; [keepPinging] can stop the pinging.
 */
fun <T : FileDownloadService> pingForLinkThatIsGeneratingWithRecovery(
    url: String,
    caller: T,
    timeoutSeconds: Int,
    keepPinging: suspend T.(maxSeconds: String) -> Boolean,
    notificationId: () -> String,
    completion: suspend T.(success: Boolean) -> Unit
) = pingForLinkThatIsGenerating(
    url, caller, timeoutSeconds, keepPinging,
    onConnectionTrouble = { stringRes -> showNotification(notificationId(), getTextResource(stringRes), showPending = true) },
    completion = { success, _ -> completion(this, success) }
)

/** Fetches the project [projectId] from the server while this service lives (fetchProject). */
fun Context.fetchProject(projectId: String, callback: suspend (com.dorderio.app.model.Project?) -> Unit) =
    com.dorderio.app.utilities.fetchProject(this, projectId, callback)

