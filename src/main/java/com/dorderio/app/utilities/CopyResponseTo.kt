/*
 * Copies an HTTP connection's response body into a file output stream, inside useSuspending.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.useSuspending
import java.io.FileOutputStream
import java.net.HttpURLConnection

internal suspend fun HttpURLConnection.copyResponseTo(out: FileOutputStream) = out.useSuspending { inputStream.copyStream(out) }
