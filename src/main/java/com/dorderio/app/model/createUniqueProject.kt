package com.dorderio.app.model

import android.content.Context

internal suspend fun buildProject(
    name: String,
    extension: String?,
    context: Context,
): VideoProject {
    val project = VideoProject().apply {
        title = name
        setAssembledFileExtension(extension)
    }

    var n = 1
    var file = project.assembledVideoFile(context)

    // Append a counter to the title until its file does not exist yet
    while (file.exists()) {
        // Each retry rebuilds from the base name, so suffixes never stack: "Clip" becomes
        // "Clip_1", then "Clip_2".
        project.title = "${name}_${n++}"
        file = project.assembledVideoFile(context)
    }

    return project
}
