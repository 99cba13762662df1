/*
 * Creates a blank project and passes it straight to the callback.
 */
package com.dorderio.app.model

import android.content.Context

internal suspend fun loadBlankProject(context: Context, callback: (VideoProject) -> Unit) =
    callback(VideoProject.createBlank(context))
