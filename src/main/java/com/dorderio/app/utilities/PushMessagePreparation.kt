package com.dorderio.app.utilities

import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage

/*
 * Campaign pushes arrive as data messages that carry their notification under
 * "pinpoint.notification.*" keys; the messaging service shows a message's notification part.
 */

private const val CAMPAIGN_PREFIX = "pinpoint.notification."

/**
 * The message the service shows: [message] itself when it has a notification part or carries no
 * campaign title or text, else a copy whose notification part holds the campaign's title, text
 * and image (all other data and extras kept).
 */
@Suppress("UNUSED_PARAMETER")
fun prepareMessage(message: RemoteMessage, context: Context): RemoteMessage {
    if (message.notification != null)
        return message

    val data = message.data
    val title = data[CAMPAIGN_PREFIX + "title"]
    val body = data[CAMPAIGN_PREFIX + "body"]
    if (title.isNullOrEmpty() && body.isNullOrEmpty())
        return message

    val bundle = message.toIntent().extras ?: Bundle()
    bundle.putString("gcm.n.e", "1")
    title?.let { bundle.putString("gcm.n.title", it) }
    body?.let { bundle.putString("gcm.n.body", it) }
    data[CAMPAIGN_PREFIX + "imageUrl"]?.takeIf { it.isNotEmpty() }?.let { bundle.putString("gcm.n.image", it) }
    return RemoteMessage(bundle)
}
