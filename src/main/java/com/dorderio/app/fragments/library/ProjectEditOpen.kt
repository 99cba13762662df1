/*
 * Opens an existing video project on the videos screen, passing the project with its own id.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.VideoProject

private class ProjectEditOpen(
    private val videos: BrandKitVideos,
    private val existingProject: VideoProject
) {
    suspend fun run() {
        videos.openProject(existingProject, existingProject.id)
    }
}
