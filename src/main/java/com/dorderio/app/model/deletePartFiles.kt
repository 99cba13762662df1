/*
 * Deletes a video part's reversed file and its local path file, keeping each one that a part of
 * any saved project still refers to.
 */
package com.dorderio.app.model

import java.io.File

suspend fun deletePartFiles(part: VideoPart) {
    // Projects are loaded only when the part has at least one of these files.
    if (part.reversePath != null || (part.sourceUri != null && part.sourceUri != part.path)) {
        val allProjects = VideoProject.allProjects

        // Files still referenced by a part of any saved project are kept
        if (part.reversePath != null) {
            val referenced = allProjects.any { project ->
                project.parts.any { otherPart -> otherPart.reversePath == part.reversePath }
            }
            if (!referenced)
                File(part.reversePath!!).delete()
        }

        // The file at path is deleted only when path differs from the part's source URI.
        if (part.sourceUri != null && part.sourceUri != part.path) {
            val referenced = allProjects.any { project ->
                project.parts.any { otherPart -> otherPart.path == part.path }
            }
            // This return ends the whole function, so it is safe here only because the reversed
            // file was handled above.
            if (referenced)
                return

            File(part.path!!).delete()
        }
    }
}
