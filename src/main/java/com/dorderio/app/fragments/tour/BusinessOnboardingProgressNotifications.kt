/*
 * Cancels a company's notification, using its id as the notification id.
 */
package com.dorderio.app.fragments.tour

import android.app.NotificationManager

fun NotificationManager.cancelCompanyNotification(companyId: Long) {
    cancel(companyId.toInt())
}
