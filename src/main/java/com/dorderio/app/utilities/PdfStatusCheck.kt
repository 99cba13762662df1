package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.InAppNotification

/**
 * The PDF part of [checkForNewNotifications]: handles finished PDF imports and conversions among the
 * notifications ([alreadyFetchedNewNotifications], or fetched here when null) through
 * [handlePdfNotificationsAndCheckMorePending]. True = work is still pending; without a context nothing
 * can be handled, so it stays pending.
 */
internal suspend fun fetchPdfStatus(alreadyFetchedNewNotifications: List<InAppNotification>?, context: Context?): Boolean =
    context?.handlePdfNotificationsAndCheckMorePending(alreadyFetchedNewNotifications) ?: true
