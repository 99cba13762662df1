/*
 * Deletes files shared or cached under a directory: the business categories JSON in storageDir,
 * the receiver's shared image, video and PDF folders, then each media provider's temporary files,
 * passing null each time.
 */
package com.dorderio.app

import com.dorderio.core.base.storageDir
import com.dorderio.core.util.AudioProvider
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.VideoProvider
import java.io.File

internal fun File.cleanUpContentProviders() {
    // This file sits under storageDir, not under the receiver, so it is removed whichever
    // directory the function is called on.
    File(storageDir, "business_categories.json").delete()
    File(this, "shared_images").deleteRecursively()
    File(this, "shared_videos").deleteRecursively()
    File(this, "shared_pdfs").deleteRecursively()
    ImageProvider.deleteTemporaryFiles(null)
    VideoProvider.deleteTemporaryFiles(null)
    AudioProvider.deleteTemporaryFiles(null)
}
