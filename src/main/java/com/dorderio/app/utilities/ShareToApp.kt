/*
 * Hands an image to another app, chosen by the App value, from a suspend function. For Wattpad or
 * its beta, it builds a custom-scheme link carrying either the remote URL or a FileProvider URI
 * for a local file, opens it, and then clears the stored extra query parameters. For Instagram, it
 * loads the image as a bitmap, writes it as a JPEG under shared_images, and sends it with
 * ACTION_SEND. File and provider work runs on the IO dispatcher and activity launches run on the
 * main dispatcher. Any failure except cancellation is logged and reported with a toast.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.dorderio.core.base.filesDir
import com.dorderio.core.base.getPrefString
import com.dorderio.core.base.removePref
import com.dorderio.core.util.copyToClipboardWithSuccessMessage
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.loadBitmap
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.showToastRes
import com.dorderio.app.utilities.useSuspending
import com.dorderio.presentations.R
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient


suspend fun shareTo(context: Context, app: App, url: String, tempFileName: String, text: String) {
    try {
        when (app) {
            App.WATTPAD, App.WATTPAD_BETA -> {
                val prefsKeyWattpadParams = "prefsKeyWattpadParams".let { key ->
                    getPrefString(getUserPreferences(), key)
                }
                // A stored value such as "a=b" becomes "&a=b" so it can be appended to the query;
                // an empty value adds nothing.
                val params = if (prefsKeyWattpadParams.isNotEmpty()) "&$prefsKeyWattpadParams" else prefsKeyWattpadParams
                // A value that is not a URL is treated as a local file path, so it is turned into
                // a content URI that the Wattpad package is allowed to read.
                val uri = Uri.parse("wattpad://myworks/covers/upload?source=dorderio&uri=${if (url.isUrl) url else withContext(ioDispatcher) {
                    val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            File(url)
                    )

                    context.grantUriPermission(
                            app.packageName,
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )

                    uri
                }}$params")

                // NEW_TASK is required because the context need not be an Activity. The stored
                // parameters are removed only after a successful launch; if startActivity throws,
                // the catch runs and the preference is kept.
                withContext(mainDispatcher) { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }

                "prefsKeyWattpadParams".let { key ->
                    removePref(getUserPreferences(), key)
                }
            }
            else -> {
                when (app) {
                    App.INSTAGRAM -> {
                        val bitmap = loadPath(url, Picasso.Priority.HIGH).loadBitmap()

                        // If the bitmap cannot be loaded, the missing-image handler runs on the
                        // main thread and nothing is shared.
                        if (bitmap == null) {
                            withContext(mainDispatcher) {
                                context.handleMissingImage()
                            }
                            return
                        }

                        val uri = withContext(ioDispatcher) {
                            val tempDir = File(filesDir, "shared_images")
                            tempDir.mkdirs()
                            val imageFile = File(tempDir, "$tempFileName.jpg")
                            // Any earlier file with the same name is removed before the new bitmap
                            // is written.
                            if (imageFile.exists()) {
                                imageFile.delete()
                            }
                            val stream = FileOutputStream(imageFile)
                            stream.compressBitmapToJpeg(bitmap)
                            // The authority must match the provider declared as the package name
                            // plus ".fileprovider", or getUriForFile fails and the catch reports
                            // an unsupported operation.
                            val uri = FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.fileprovider",
                                    imageFile
                            )

                            // Without this grant, the target package could not open the content
                            // URI.
                            context.grantUriPermission(
                                    app.packageName,
                                    uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )

                            uri
                        }

                        withContext(mainDispatcher) {
                            val intent = Intent(Intent.ACTION_SEND)
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .setType("image/*")
                                    .setPackage(app.packageName)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            context.startActivity(intent)

                            // The caption is copied only after the share activity starts; empty
                            // text skips the clipboard.
                            if (text.isNotEmpty())
                                context.copyToClipboardWithSuccessMessage(text, R.string.prewritten_text_copied_to_clipboard)
                        }
                        return
                    }
                    else -> {
                    }
                }
            }
        }
    } catch (t: Throwable) {
        // Rethrowing keeps coroutine cancellation working and avoids an error toast when the
        // caller was cancelled.
        if (t is CancellationException) throw t
        logException(6, t)

        // The toast is shown on the main dispatcher because the failure may have come from IO
        // work.
        withContext(mainDispatcher) {
            context.showToastRes(R.string.unsupported_operation)
        }
    }
}
