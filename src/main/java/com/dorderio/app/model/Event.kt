package com.dorderio.app.model

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.base.runDelayed
import de.greenrobot.event.EventBus

class Event(
    val command: String,
    var text: String? = "",
    val value: Int = 0,
    val extra: String? = null,
    val payload: Any? = null,
    val secondaryPayload: Any? = null,
    val project: Project? = null,
    val media: Media? = null,
    var pickingFlow: MediaPickingFlow? = null,
    val flag: Boolean? = null,
    val delay: Long? = null,
    val progress: Float = 0f
) {
    constructor(cmd: String) : this(command = cmd)
    constructor(cmd: String, payload: Any?) : this(command = cmd, payload = payload)
    constructor(cmd: String, string: String) : this(command = cmd, text = string)
    constructor(cmd: String, value: Int) : this(command = cmd, value = value)

    /**
     * Every event except progress updates is logged when created, so frequent progress events
     * don't flood the log.
     */
    init {
        if (!command.contains("Progress"))
            Analytics.logInternal("Creating event, probably about to post: $command", "#FF5733")
    }

    /**
     * Zero or a negative delay posts at once on the calling thread; otherwise posting is deferred
     * by millis.
     */
    fun postDelayed(millis: Long = 0L) {
        if (millis > 0L)
            runDelayed(millis) { EventBus.getDefault().post(this) }
        else
            EventBus.getDefault().post(this)
    }
}
