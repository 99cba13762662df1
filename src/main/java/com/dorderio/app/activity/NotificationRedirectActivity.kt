/*
 * Opens from a notification without showing anything of its own. It builds a JSON object from the
 * "DATA" extra or from all intent extras. If the object is non-empty, it sends an event derived
 * from the extras and hands the JSON to Dorderio.onNotificationOpened, then always finishes.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Dorderio
import com.dorderio.app.model.EventSourceType
import com.dorderio.app.utilities.sendEvent
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R
import org.json.JSONObject

class NotificationRedirectActivity : ToolbarActivity() {
    override val layoutRes = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The DATA string must parse as a JSON object, or the constructor throws. Without it, each
        // extra key maps to its value, and no extras yields an empty object that skips all
        // handling.
        val json = if (intent.hasExtra("DATA"))
            JSONObject(intent.getStringExtra("DATA")!!)
        else
            JSONObject(intent.extras?.let { extras -> extras.keySet().associateBy(keySelector = { it }, valueTransform = { extras.get(it) }) } ?: emptyMap<String, Any?>())

        if (json.length() > 0) {
            intent.extras?.apply {
                EventSourceType.get(this).let { type ->
                    val map = type.args(this)
                    sendEvent(type.eventId, map)
                }
            }

            Dorderio.onNotificationOpened(this, json, activitiesAboutToCloseCount = 1)
        }

        // Runs on every path, including when the JSON is empty.
        finish()
    }
}
