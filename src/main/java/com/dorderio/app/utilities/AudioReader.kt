package com.dorderio.app.utilities

import android.media.MediaMetadataRetriever
import java.io.IOException

/** Reads what the video editor needs of an audio file. */
object AudioReader {

    /** An audio file's length in milliseconds. */
    class Audio(val duration: Long)

    /**
     * Reads the audio file at [path] (blocking: call it off the main thread). Throws an IOException
     * when the file holds no audio or its length cannot be read.
     */
    fun read(path: String): Audio {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != "yes")
                throw IOException("No audio in $path")
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?: throw IOException("No duration for $path")
            return Audio(duration)
        } finally {
            retriever.release()
        }
    }
}
