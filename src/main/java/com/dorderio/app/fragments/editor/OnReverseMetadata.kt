/*
 * Runs on the main thread once the reversed copy of a part has been probed. If that metadata
 * disagrees with the part's base duration, width or height, the reversed file is deleted and its
 * path cleared. Then a forward part with no reversed file or no metadata is only reported to
 * analytics. In every other case the part's reverse flag is flipped, its row is refreshed and an
 * update is posted.
 */
package com.dorderio.app.fragments.editor

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.toJson
import com.dorderio.core.util.VideoProvider
import kotlinx.coroutines.withContext
import java.io.File

internal class OnReverseMetadata(
    private val videoParts: VideoParts,
    private val thisOnReverse: VideoPart
) {
    suspend operator fun invoke(metadata: VideoProvider.Companion.VideoMetadata?) = videoParts.run {
        lifecycleScope.launchOnMain {
            if (metadata != null && (!thisOnReverse.isNearBaseDuration(metadata.duration) ||
                        metadata.width    != thisOnReverse.baseWidth ||
                        metadata.height    != thisOnReverse.baseHeight)
            ) {
                if (!thisOnReverse.reverse) {
                    // Only a forward part takes over the new base values
                    thisOnReverse.baseDuration = metadata.duration
                    thisOnReverse.baseWidth = metadata.width
                    thisOnReverse.baseHeight = metadata.height
                }

                withContext(ioDispatcher) {
                    // reversePath must be non-null here or the !! throws, and the delete runs on
                    // the IO dispatcher.
                    File(thisOnReverse.reversePath!!).delete()
                }

                thisOnReverse.clearReversePath()
                thisOnReverse.postUpdateEvent(project, !thisOnReverse.reverse)
            }

            // This branch is also reached right after a mismatch cleared the path, so a forward
            // part whose reversed file was discarded stays forward.
            if (!thisOnReverse.reverse && (thisOnReverse.reversePath == null || metadata == null)) {
                if (activity != null) {
                    Analytics.log(
                        "argProject" to project.toJson(),
                        "argReverse" to true,
                        "index" to project.parts.indexOf(thisOnReverse)
                    )
                }
            } else {
                thisOnReverse.reverse = !thisOnReverse.reverse
                notifyItemChangedFor(thisOnReverse)
                thisOnReverse.postUpdateEvent(project, true)
            }
        }
    }
}
