package com.dorderio.app.fragments

import com.dorderio.app.Screen
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.model.VideoProject

/**
 * The user's video projects: the list of [UserProjects] (same cached lists and folders), keeping
 * only the video projects.
 */
class UserVideos : UserProjects() {

    override val screen: Screen
        get() = Screen.USER_VIDEOS

    override val screenForAnalytics: String
        get() = "my videos"

    override val showVideoProjects: Boolean
        get() = true

    override fun onItemsUpdated(newItems: Collection<ProjectItem>?) {
        super.onItemsUpdated(newItems?.filter { it is VideoProject })
    }
}
