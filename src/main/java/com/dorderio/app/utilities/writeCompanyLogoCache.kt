package com.dorderio.app.utilities

import com.dorderio.core.util.ioDispatcher
import com.dorderio.app.utilities.useSuspending
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.withContext

// Copies the logo bytes into the cache file, writing on the IO dispatcher
private suspend fun writeCompanyLogoCache(streamSvg: ByteArrayInputStream, cache: File) = streamSvg.useSuspending { stream ->
  withContext(ioDispatcher) {
    FileOutputStream(cache).useSuspending { streamRes ->
      stream.copyTo(streamRes)
    }
  }
}
