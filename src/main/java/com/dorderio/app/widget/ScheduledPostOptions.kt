package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.nameLowercase

/**
 * The options of a scheduled post ("item": the post as JSON). A tap posts cmdExecuteAction with
 * the action as payload and the post's JSON as secondary payload, which Schedule handles.
 */
class ScheduledPostOptions : OptionsDialogFragment<Action>() {

    override val screenName = "Scheduled Post Options"

    private var itemJson: String? = null

    private var post: ScheduledPost? = null

    override fun createItems(): List<Action> {
        val post = post ?: return emptyList()
        return Action.values().filter { it.isAvailable(post) }
    }

    override fun getDialogTitle(): CharSequence? = post?.caption?.takeIf { it.isNotBlank() }

    override fun onItemClick(position: Int, v: View) {
        val action = items[position]

        Analytics.logEvent("Scheduled post option clicked", mapOf("option" to action.nameLowercase))

        Event("cmdExecuteAction", payload = action, secondaryPayload = itemJson).postDelayed(0L)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        itemJson = arguments?.getString("item")
        post = itemJson?.fromJsonOrNull<ScheduledPost>()
    }
}
