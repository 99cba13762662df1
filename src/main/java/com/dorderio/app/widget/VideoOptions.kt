package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.uniqueId

/**
 * The options of a video project ("argProject" = its cache key): the video actions that apply to it
 * here. A tap posts cmdExecuteAction with the action, handled by the screen that opened the options.
 */
class VideoOptions : OptionsDialogFragment<VideoAction>() {

    override val screenName = "Video Options"

    private var project: VideoProject? = null

    override fun createItems(): List<VideoAction> {
        val project = project ?: return emptyList()
        val context = activity ?: return emptyList()

        return VideoAction.values().filter { it.isAvailable(project, context) }
    }

    override fun getDialogTitle(): CharSequence? = project?.title

    override fun onItemClick(position: Int, v: View) {
        val action = items[position]

        Analytics.logEvent("Video option clicked", mapOf("option" to action.nameLowercase))

        Event("cmdExecuteAction", null, uniqueId(this).toInt(), null, action).postDelayed(0L)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val cacheKey = arguments?.getString("argProject")
        project = VideoProject.getAllProjects().firstOrNull { it.getCacheKey() == cacheKey }
    }
}
