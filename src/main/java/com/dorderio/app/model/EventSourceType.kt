package com.dorderio.app.model

import android.os.Bundle

/**
 * Where an opened push notification came from, read from the extras the push carried (the
 * messaging service copies them onto NotificationRedirectActivity's intent): a campaign or a
 * journey of the analytics service, whose details come under "pinpoint.campaign." or
 * "pinpoint.journey." keys, as the notification's own texts come under "pinpoint.notification.".
 * [eventId] is the analytics event recorded for opening it. GUESS: key prefixes and event names.
 */
enum class EventSourceType(val eventId: String, private val keyPrefix: String) {
    CAMPAIGN("_campaign.opened_notification", "pinpoint.campaign."),
    JOURNEY("_journey.opened_notification", "pinpoint.journey.");

    /** The push's details of this source: its [keyPrefix] extras, named without the prefix. */
    fun args(extras: Bundle): Map<String, Any> =
        extras.keySet().filter { it.startsWith(keyPrefix) }.mapNotNull { key ->
            extras.getString(key)?.let { key.removePrefix(keyPrefix) to it }
        }.toMap()

    companion object {
        /** The source of a push with [extras]: a journey when it carries journey details, else a campaign. */
        fun get(extras: Bundle): EventSourceType =
            if (extras.keySet().any { it.startsWith(JOURNEY.keyPrefix) }) JOURNEY else CAMPAIGN
    }
}
