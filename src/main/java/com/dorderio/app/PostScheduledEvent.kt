/*
 * Posts a cmdPostScheduled Event with zero delay. onNotificationOpened calls this after a
 * scheduled post is marked posted.
 */
package com.dorderio.app

import com.dorderio.app.model.Event

internal fun postScheduledEvent() {
    Event("cmdPostScheduled").postDelayed(0L)
}
