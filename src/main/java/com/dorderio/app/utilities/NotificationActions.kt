package com.dorderio.app.utilities

import com.dorderio.app.model.InAppNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The notifications screen closes: the server is told, in [scope] (it outlives the screen), how
 * many of [notifications] the user has seen ([viewedCount]); the read state follows its answer.
 */
fun postNotificationsUpdate(scope: CoroutineScope, notifications: List<InAppNotification>, viewedCount: Int) =
    scope.launch { markInAppNotificationsAsRead(viewedCount, notifications) }
