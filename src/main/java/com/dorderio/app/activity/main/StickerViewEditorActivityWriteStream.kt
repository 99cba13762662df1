package com.dorderio.app.activity.main

import com.dorderio.app.utilities.useSuspending
import java.io.ByteArrayInputStream
import java.io.File

// Closes the source stream once it has been copied to the file, off the main thread
private suspend fun ByteArrayInputStream.writeStreamToFile(file: File?) =
    useSuspending { file!!.outputStream().copyStream(it) }
