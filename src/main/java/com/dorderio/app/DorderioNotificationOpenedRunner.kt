package com.dorderio.app

import android.content.Context
import com.onesignal.OSNotification

/**
 * When run with a context, it passes the OneSignal notification's additional data to
 * Dorderio.onNotificationOpened, with 0 as the third argument.
 */
class DorderioNotificationOpenedRunner(private val result: OSNotification) : (Context) -> Unit {
  override fun invoke(p1: Context) {
    Dorderio.onNotificationOpened(p1, result.additionalData, 0)
  }
}
